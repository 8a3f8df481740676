/*
 * Uploads a local file to an HTTP server as a multipart/form-data POST on an AsyncTask, and
 * reports progress and the outcome to a FileTransferListener. upload picks the host and starts
 * UploadPost. doInBackground opens the connection, writes the file part, the type field and the
 * closing boundary, then reads the response. Each failure stage becomes a PostResult with an error
 * message. onPostExecute turns that result into onSuccess or onFailed, tagged with the key stored
 * in doInBackground.
 */
package com.galnoro.net.CloudStorageService

import android.os.AsyncTask
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

object HttpFile {
    private val TAG = HttpFile::class.java.simpleName
    /**
     * Used when upload gets a blank host. The mome.fileserver system property, when set, replaces
     * the built-in value.
     */
    private val DEFAULT_HOST = System.getProperty("mome.fileserver", "192.168.50.40:22222")
    /**
     * Separates the multipart parts, so it must match the boundary declared in the Content-Type
     * header in doInBackground.
     */
    private val BOUNDARY = "----WebKitFormBoundary7MA4YWxkTrZu0gW"
    private val HYPHENS = "--"
    private val CRLF = "\r\n"

    fun upload(host : String, file: File, key : String, fileKey : String, type : String, listener: FileTransferListener){
        var dest = host
        // isBlank treats empty and whitespace-only hosts alike, so both fall back to DEFAULT_HOST.
        if(host.isBlank())
            dest = DEFAULT_HOST
        // The order of these five arguments must match the params indices read in doInBackground.
        UploadPost(listener).execute(dest, key, fileKey, file.absolutePath, type)
    }

    fun download(bucket: String, file: File, key : String, listener: FileTransferListener){}

    data class PostResult(val code: Int? = null, val errorMsg: String? = null){
        /**
         * Success depends only on errorMsg being null, not on code, and every failure path in
         * doInBackground sets errorMsg.
         */
        val isSuccess : Boolean
            get()=  (errorMsg==null)
    }

    class UploadPost(val listener: FileTransferListener) : AsyncTask<String, Long, PostResult>() {

        /**
         * Set in doInBackground and read later by onProgressUpdate and onPostExecute, so those
         * callbacks must not run before it is assigned.
         */
        lateinit var key : String

        /**
         * Writes one text form field: a boundary line, a Content-Disposition header, a blank line,
         * the value as UTF-8 bytes, then CRLF.
         */
        private fun uploadStr( ws : DataOutputStream, name: String, str: String){
            ws.writeBytes(HYPHENS + BOUNDARY + CRLF)
            ws.writeBytes("Content-Disposition: form-data; name=\""+name+"\""+CRLF)
            ws.writeBytes(CRLF)

            val charset = charset("utf-8")
            val metadata = str.toByteArray(charset)
            ws.write(metadata)

            ws.writeBytes(CRLF)
        }

        private fun uploadFile(ws : DataOutputStream, name: String, file: File, filename: String?){
            val content = "Content-Disposition: form-data; name=\""+name+"\"; filename=\""+filename+"\""
            ws.writeBytes(HYPHENS + BOUNDARY + CRLF)
            ws.writeBytes(content + CRLF)
            ws.writeBytes(CRLF)

            val fi = FileInputStream(file)
            try {
                val fileSize = file.length()
                var avaiable = fi.available()
                // Each read is capped at 128 KiB, so a 1 MiB file with all bytes available is sent
                // in reads of at most 131072 bytes.
                if(1024*128 <=avaiable){
                    avaiable =1024*128
                }
                val buffer = ByteArray(avaiable)
                var length = fi.read(buffer, 0, avaiable)
                var progress : Long = 0
                // The loop stops once read returns zero or -1.
                while (length > 0) {
                    // Progress is published before each chunk is written, giving the bytes counted
                    // so far against the total from file.length().
                    publishProgress(progress, fileSize)
                    ws.write(buffer, 0, length)
                    avaiable = fi.available()
                    if(1024*128 <=avaiable){
                        avaiable =1024*128
                    }
                    length = fi.read(buffer, 0, avaiable)
                    progress= progress+length

                }
            } finally {
                fi.close()
            }
            ws.writeBytes(CRLF)
        }

        override fun doInBackground(vararg params: String): PostResult {
            val host = params[0]
            key = params[1]
            val file_key = params[2]
            val filePath = params[3]
            val file = File(filePath)
            val type = params[4]

            var connection: HttpURLConnection
            try {
                // file_key goes both in the file_name query parameter and in the filename of the
                // file part.
                val url = URL("http://"+host+"?file_name="+file_key)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$BOUNDARY")
                connection.setRequestProperty("connection", "close")

                // Chunked streaming sends the body in 8192-byte chunks, so it is not buffered
                // whole to compute a Content-Length.
                connection.setChunkedStreamingMode(8192)

                connection.doOutput = true

                connection.connectTimeout = 30000
                connection.doInput = true
                connection.useCaches = false

            } catch (e: IOException) {
                e.printStackTrace()
                return PostResult (null, "Connection Open Failed")
            }


            try {
                val dataOutputStream = DataOutputStream(connection.outputStream)

                // The parts are written in this order: the file part, then the type field, then
                // the closing boundary with trailing hyphens, which ends the body.
                uploadFile(dataOutputStream, "file", file, file_key)
                uploadStr(dataOutputStream, "type",type)
                dataOutputStream.writeBytes(HYPHENS + BOUNDARY + HYPHENS + CRLF)
                dataOutputStream.flush()

                dataOutputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
                connection.disconnect()
                return PostResult (null, "Data Exchange Failed")
            }


            try {
                val sb = StringBuilder()
                // Reading responseCode sends the request and waits for the reply. Any status other
                // than 200 counts as failure, including other 2xx codes.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    // No body (a 204 or 304, say) gives no error stream.
                    val isr = connection.errorStream ?: "".byteInputStream()
                    val br = BufferedReader(InputStreamReader(isr, "UTF-8"))
                    var line: String?
                    while (br.readLine().also { line = it } != null) {
                        sb.append(line).append("\n")
                    }
                    br.close()
                    connection.disconnect()
                    // The error message is the server's reason phrase, or "HTTP 500", for example,
                    // when none was sent.
                    return PostResult (connection.responseCode, connection.responseMessage ?: "HTTP ${connection.responseCode}")
                } else {
                    val isr = connection.inputStream
                    val br = BufferedReader(InputStreamReader(isr, "UTF-8"))
                    var line: String?
                    while (br.readLine().also { line = it } != null) {
                        sb.append(line).append("\n")
                    }

                    br.close()
                    connection.disconnect()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                connection.disconnect()
                return PostResult (null, "Data Exchange Failed")
            }


            // Reached only after a 200 reply. errorMsg stays null, so isSuccess is true.
            return PostResult(code = 200)
        }
        override fun onProgressUpdate(vararg values: Long?) {
            // Both values come from publishProgress(progress, fileSize) in uploadFile, so neither
            // is null.
            val progress = values[0]!!
            val fileSize = values[1]!!
            listener.onProcess(key, progress, fileSize)
        }

        override fun onPostExecute(result: PostResult) {
            if(result.isSuccess){
                listener.onSuccess(key)
            }
            else{
                // errorMsg is non-null here because isSuccess was false.
                listener.onFailed(key, result.errorMsg!!)
            }
        }
    }
}
