/*
 * Sends one HTTP request on a background thread to one of two server roots and hands the outcome
 * to an OnPost callback on the main thread. Subclasses give the path through subUrl, the body
 * through upload and extra headers through extraHeaders. doInBackground opens the connection,
 * calls upload, then turns the reply or any IOException into a JsonObject whose fetch_result and
 * code fields onPostExecute uses to pick the callback. The form helpers all use the same boundary,
 * so the parts that upload writes fit the Content-Type header and the closing line that
 * doInBackground adds.
 */
package com.galnoro.mome.server

import android.os.AsyncTask
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import javax.net.ssl.HttpsURLConnection

abstract class PostTask(
        callback: OnPost?,
        private val method: String = "POST",
        private val serverType: ServerType = ServerType.MOMENT,
        private val dataType: DataType = DataType.FORM
): AsyncTask<Any, Long, JsonObject>() {

    /**
     * Each root is read from a system property and falls back to the default given here; subUrl is
     * appended with no separator, so the root needs its trailing slash.
     */
    private val SERVER_URL_ROOT_MOMENT = System.getProperty("mome.post.moment", "https://primary.example/")
    private val SERVER_URL_ROOT_IVA = System.getProperty("mome.post.iva", "https://secondary.example/")

    /**
     * Every form part starts with HYPHENS + BOUNDARY + CRLF, and the body ends with HYPHENS +
     * BOUNDARY + HYPHENS + CRLF; the same value goes in the Content-Type header.
     */
    private val BOUNDARY = "=================================="
    private val HYPHENS = "--"
    private val CRLF = "\r\n"

    enum class ServerType {
        IVA, MOMENT
    }

    enum class DataType {
        FORM, RAW
    }

    /**
     * Any serverType other than MOMENT uses the IVA root.
     */
    private fun url() : String {
        return if (serverType == ServerType.MOMENT) {
            SERVER_URL_ROOT_MOMENT + subUrl()
        } else {
            SERVER_URL_ROOT_IVA + subUrl()
        }
    }

    internal abstract fun subUrl(): String
    protected open fun extraHeaders(): Map<String, String> {
        return HashMap()
    }

    /**
     * May be null or be replaced through setCallBack; each callback call is skipped while it is
     * null.
     */
    private var mCallBack: OnPost? = null

    init {
        mCallBack = callback
    }

    fun setCallBack(cb: OnPost?) {
        mCallBack = cb
    }

    /**
     * Called once per request with the task's execute arguments; for FORM it must write whole
     * parts through uploadStr or uploadFile, and for RAW a JSON body, for example through
     * uploadJson.
     */
    internal abstract fun upload(ws: DataOutputStream, vararg params: Any)

    /**
     * The part header goes through writeBytes, which sends one byte per char, while the value is
     * sent as UTF-8.
     */
    protected fun uploadStr(ws: DataOutputStream, name: String, data: String) {
        ws.writeBytes(HYPHENS + BOUNDARY + CRLF)
        ws.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF)
        ws.writeBytes(CRLF)
        ws.write(data.toByteArray(charset = Charset.forName("utf-8")))
        ws.writeBytes(CRLF)
    }

    protected fun uploadJson(ws: DataOutputStream, jObj: JsonObject) {
        // Kotlin's toByteArray with no charset encodes as UTF-8.
        ws.write(jObj.toString().toByteArray())
    }

    internal fun uploadFile(ws: DataOutputStream, type: String, name: String, file: File, filename: String, notifyProgress: Boolean) {
        val contentDisposition = "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\""
        val contentType = "Content-Type: " + type

        ws.writeBytes(HYPHENS + BOUNDARY + CRLF)
        ws.writeBytes(contentDisposition + CRLF)
        ws.writeBytes(contentType + CRLF)
        ws.writeBytes(CRLF)
        val inputStream = FileInputStream(file)

        val fSize = file.length()

        var maxBufferSize = 128 * 1024
        // The buffer is sized once from available(), capped at 128 KiB; a file that reports 0
        // bytes gives an empty buffer, so only the part headers and the closing CRLF are sent.
        var bufferSize = inputStream.available()
        if(maxBufferSize <= bufferSize) {
            bufferSize = maxBufferSize
        }
        val buffer = ByteArray(bufferSize)

        var bytesRead = inputStream.read(buffer, 0, bufferSize)
        var totalSize: Long = 0

        // Progress is sent before each chunk is written, so it gives the bytes sent before that
        // chunk; for a 300 KiB file the calls are (0, 300K), (128K, 300K) and (256K, 300K).
        while (bytesRead > 0) {
            if(notifyProgress) {
                publishProgress(totalSize, fSize)
            }
            ws.write(buffer, 0, bytesRead)

            bufferSize = inputStream.available()
            if(maxBufferSize <= bufferSize) {
                bufferSize = maxBufferSize
            }
            bytesRead = inputStream.read(buffer, 0, bufferSize)

            totalSize += bytesRead
        }

        ws.writeBytes(CRLF)
    }

    /**
     * A failure while connecting or while sending returns fetch_result false with a fetch_status
     * text; a non-200 reply returns fetch_result true with its code, error and info.
     */
    override fun doInBackground(vararg params: Any): JsonObject {
        var connection: HttpURLConnection

        try {
            val url = URL(url())

            // Checks the scheme by the first five characters of the URL.
            if(url().substring(0, 5) == "https"){
                connection = url.openConnection() as HttpsURLConnection
            } else {
                connection = url.openConnection() as HttpURLConnection
            }

            connection.setRequestMethod(method)
            if(dataType == DataType.FORM) {
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
            } else {
                connection.setRequestProperty("Content-Type", "application/json")
            }
            connection.setRequestProperty("connection", "close")

            for ((key, value) in extraHeaders()) {
                connection.setRequestProperty(key, value)
            }

            // Chunked mode sends the body without a known length and must be set before the
            // connection opens.
            connection.setChunkedStreamingMode(8 * 1024)

            connection.doOutput = true
            connection.connectTimeout = 30 * 1000
            connection.setDoInput(true)
            connection.useCaches = false
        } catch (e: IOException) {
            // openConnection failed
            e.printStackTrace()

            // Gson's JsonParser.parse is lenient, which is why the unquoted keys in these fallback
            // objects are accepted.
            return jParser.parse("{fetch_result:false, fetch_status:\"Connection Open Failed.\"}").asJsonObject
        }

        val wr: DataOutputStream
        try {
            wr = DataOutputStream(connection.getOutputStream())
            upload(wr, *params)

            if(dataType == DataType.FORM) {
                wr.writeBytes(HYPHENS + BOUNDARY + HYPHENS + CRLF)
            }

            wr.flush()
            wr.close()
        } catch (e: IOException) {
            // Data upload Failed
            e.printStackTrace()

            connection.disconnect()

            return jParser.parse("{fetch_result:false, fetch_status:\"Data Exchange Failed.\"}").asJsonObject
        }

        val responseBuffer = StringBuilder() //StringBuilder to store the response


        // Reading responseCode completes the request and reads the status line.
        try {
            //Read the response and store it into a string.
            if(connection.responseCode == HttpURLConnection.HTTP_OK) {

                // Each line is stored with a trailing newline, since readLine drops it.
                val inputStream = connection.getInputStream()
                val br = BufferedReader(InputStreamReader(inputStream, "UTF-8"))

                var line = br.readLine()
                while (line != null) {
                    responseBuffer.append(line)
                    responseBuffer.append("\n")
                    line = br.readLine()
                }
                br.close()

                connection.disconnect()
            } else {
                // No body gives no error stream; it reads as empty.
                val inputErrorStream = connection.getErrorStream() ?: "".byteInputStream()
                val br = BufferedReader(InputStreamReader(inputErrorStream, "UTF-8"))

                var line = br.readLine()
                while (line != null) {
                    responseBuffer.append(line)
                    responseBuffer.append("\n")
                    line = br.readLine()
                }
                br.close()

                connection.disconnect()

                // A body that is not JSON leaves info as an empty JSON string, and an empty body
                // parses to JSON null.
                var infoJson: JsonElement = jParser.parse("\"\"")
                try {
                    infoJson = jParser.parse(responseBuffer.toString())
                }
                catch (e: JsonSyntaxException) {
                }


                // For example, 404 Not Found gives {fetch_result:true, code:"404", error:"Not
                // Found .", info:<body>}; code is a string here, and onPostExecute reads it back
                // with asInt.
                return jParser.parse("{fetch_result:true" +
                        ", code:\"" + connection.getResponseCode() +
                        "\", error:\"" + connection.getResponseMessage() + " .\", info:"+ infoJson +"}").asJsonObject
            }
        } catch (e: IOException) {
            //Something went wrong. Connection with the server not occured.
            e.printStackTrace()

            connection.disconnect()
            return jParser.parse("{fetch_result:false, fetch_status:\"Data Exchange Failed.\"}").asJsonObject
        }

        // On 200 the body has to be a JSON object, because asJsonObject throws for any other kind
        // of element.
        val resultJson: JsonElement = jParser.parse(responseBuffer.toString())

        val resultObj = resultJson.asJsonObject
        // result points to this same object, so onUploadSuccess gets the server's fields together
        // with the fetch_result and code added below, and these two replace any server fields with
        // the same names.
        resultObj.add("result", resultJson)
        resultObj.addProperty("fetch_result", true)
        resultObj.addProperty("code", 200)

        return resultObj
    }

    /**
     * fetch_result false goes to onUploadFailed, code 200 to onUploadSuccess, any other code to
     * onUploadError, and a missing code to onUploadFailed; after any of these, onUploadFinished
     * runs.
     */
    override fun onPostExecute(result: JsonObject) {

        if (result.get("fetch_result").asBoolean) {
            if(result.has("code")){
                val code = result.get("code").asInt

                if(code == 200) {
                    if(mCallBack != null) {
                        mCallBack?.onUploadSuccess(result.get("result"))
                    }
                } else {
                    // For example, a body {"info":"bad token"} gives "bad token", a plain-text
                    // body gives "", and an object without info gives its JSON text.
                    val errMsg: String =
                            if(result.get("info").isJsonObject && result.get("info").asJsonObject.has("info")) {
                                result.get("info").asJsonObject.get("info").asString
                            } else if (result.get("info").isJsonPrimitive) {
                                result.get("info").asString
                            } else {
                                // An empty body (JSON null) or an object without info
                                result.get("info").toString()
                            }
                    val errStr = result.get("error").asString

                    if(mCallBack != null) {
                        mCallBack?.onUploadError(code, errStr, errMsg)
                    }
                }
            } else {
                result.addProperty("fetch_status", "No status Error.")

                if(mCallBack != null) {
                    mCallBack?.onUploadFailed(result)
                }
            }
        } else {
            if(mCallBack != null) {
                mCallBack?.onUploadFailed(result)
            }
        }

        if(mCallBack != null) {
            mCallBack?.onUploadFinished()
        }

        return
    }

    /**
     * One parser is shared by every task.
     */
    companion object {

        //JSON Parser
        private val jParser = JsonParser()

    }
}
