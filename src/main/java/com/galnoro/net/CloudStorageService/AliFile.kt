package com.galnoro.net.CloudStorageService

import org.json.JSONArray
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The object storage, in its plain REST form: PUT and GET <endpoint><bucket>/<key>, and GET
 * <endpoint><bucket>?prefix=<prefix> for the keys that start with a prefix.
 */
object AliFile {
    private val ENDPOINT = System.getProperty("mome.oss.endpoint", "https://oss.example/")
    private const val BUFFER_SIZE = 64 * 1024

    private fun url(bucket: String, key: String) = URL(ENDPOINT + bucket + "/" + key)

    /** Uploads on its own thread; the listener hears of it under [key]. */
    fun upload(bucket: String, file: File, key: String, objectKey: String, listener: FileTransferListener) {
        Thread {
            try {
                val total = file.length()
                val conn = url(bucket, objectKey).openConnection() as HttpURLConnection
                conn.requestMethod = "PUT"
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(total)
                conn.outputStream.use { out ->
                    file.inputStream().use { input ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        var sent = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            sent += read
                            listener.onProcess(key, sent, total)
                        }
                    }
                }
                val code = conn.responseCode
                conn.disconnect()
                if (code in 200..299) listener.onSuccess(key) else listener.onFailed(key, "HTTP $code")
            } catch (e: Exception) {
                listener.onFailed(key, e.toString())
            }
        }.start()
    }

    /** The keys in [bucket] that start with [prefix]; empty when the listing fails. */
    fun listFiles(bucket: String, prefix: String): List<String> {
        return try {
            val text = URL(ENDPOINT + bucket + "?prefix=" + URLEncoder.encode(prefix, "UTF-8")).readText()
            val keys = JSONArray(text)
            List(keys.length()) { keys.getString(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Downloads [key] into [dest] on its own thread. */
    fun download(bucket: String, dest: File, key: String, onSuccess: (File) -> Unit, onFailed: () -> Unit) {
        Thread {
            try {
                dest.parentFile?.mkdirs()
                url(bucket, key).openStream().use { input -> dest.outputStream().use { input.copyTo(it) } }
                onSuccess(dest)
            } catch (e: Exception) {
                dest.delete()
                onFailed()
            }
        }.start()
    }
}
