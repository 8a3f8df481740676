/*
 * Runs an HTTP GET on a background thread against one of two root URLs plus a subclass's subUrl,
 * and turns every outcome into a JsonObject. doInBackground opens the connection, reads either the
 * response body or the error body, and tags the result with fetch_result and, when the server
 * answered, code. onPostExecute then runs on the UI thread and routes that object to the callback
 * as success, server error or failure, and calls onUploadFinished last. Subclasses must supply
 * subUrl and may override url and extraHeaders.
 */
package com.galnoro.mome.server

import android.os.AsyncTask

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap

import javax.net.ssl.HttpsURLConnection

/**
 * Base GET Task
 */
abstract class GetTask(callback: OnPost?, private val serverType: ServerType = ServerType.MOMENT)
    : AsyncTask<Any, Long, JsonObject>()
{
    enum class ServerType { IVA, MOMENT }
    /**
     * Nullable, and every call on it goes through ?., so a task with no callback still runs but
     * reports nothing; setCallBack may swap it before onPostExecute reads it.
     */
    private var mCallBack: OnPost?

    init {
        mCallBack = callback
    }


    companion object {
        /**
         * Either root can be replaced at run time through the named system property; the literal
         * is used only when the property is absent.
         */
        private val SERVER_URL_ROOT_IVA = System.getProperty("mome.get.iva", "https://server-a.example/")
        private val SERVER_URL_ROOT_MOMENT = System.getProperty("mome.get.moment", "https://server-b.example/")
        private const val BOUNDARY =  "=================================="
        /**
         * One parser instance is shared by every GetTask and by both threads of each task.
         */
        private val jParser = JsonParser()
    }

    //Override this
    internal abstract fun subUrl():String


    /**
     * The root ends in a slash, so subUrl is appended without one: MOMENT with subUrl "feed" gives
     * SERVER_URL_ROOT_MOMENT + "feed".
     */
    protected open fun url(): String = if ( serverType == ServerType.MOMENT ) SERVER_URL_ROOT_MOMENT + subUrl() else SERVER_URL_ROOT_IVA + subUrl()
    protected open fun extraHeaders(): Map<String, String> = HashMap()


    fun setCallBack(cb: OnPost?) { mCallBack = cb }

    override fun doInBackground(vararg params:Any): JsonObject {
        val url: URL
        val connection: HttpURLConnection
      //  Create connection
        try {
            url = URL(url())
            connection = when(url().substring(0, 5)) {
                "https" -> url.openConnection() as HttpsURLConnection
                else    ->  url.openConnection() as HttpURLConnection
            }
            connection.requestMethod = "GET"
            connection.setRequestProperty("Content-Type", "application/json; boundary=" + BOUNDARY)
            connection.setRequestProperty("connection", "close")
            // Applied after the defaults, so a header with the same name replaces Content-Type or
            // connection.
            extraHeaders().forEach { (k, v) -> connection.setRequestProperty(k, v) } //If any
            connection.setChunkedStreamingMode(8192)
            connection.connectTimeout = 30000
            connection.doInput = true
            connection.useCaches = false
        } catch (e: IOException) {
            e.printStackTrace()
            // No code field here, so onPostExecute sends this straight to onUploadFailed.
            return jParser.parse("{fetch_result:false, fetch_status:\"Connection Open Failed.\"}").asJsonObject
        }
        //Connection open

        //GET & receive
        val sb = StringBuilder()
        try {
            // Any status other than 200, including other 2xx codes, takes the error branch.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                // No body gives no error stream; it reads as empty.
                val `in` = connection.errorStream ?: "".byteInputStream()
                val br = BufferedReader(InputStreamReader(`in`, "UTF-8"))
                while (true) {
                    val line = br.readLine() ?: break
                    sb.append(line)
                    sb.append("\n")
                }
                br.close()
                connection.disconnect()
                // A body that parses becomes its JSON text inside info; one that does not becomes
                // the two-character string "\"\"", so info ends up as an empty string.
                val msg: Any =
                        try {
                            jParser.parse(sb.toString())
                        } catch (e: JsonSyntaxException) {
                            "\"\""
                        }
                // For example, a 404 with body {"info":"missing"} yields {fetch_result:true,
                // code:"404", error:"Not Found .", info:{"info":"missing"}}; onPostExecute later
                // reads code with asInt, which parses "404".
                return jParser.parse("{fetch_result:true, code:\"${connection.responseCode}\", error:\"${connection.responseMessage} .\", info:$msg}").asJsonObject //ErrorStream
            } else {
                val inputStream = connection.inputStream

                val br = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                while (true) {
                    val line = br.readLine() ?: break
                    sb.append(line)
                    sb.append("\n")
                }
                br.close()
                connection.disconnect()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            connection.disconnect()
            return jParser.parse("{fetch_result:false, fetch_status:\"Data Exchange Failed.\"}").asJsonObject
        }
        //Data exchange done

        //Convert Json
        val obj = JsonObject()
        try {
            // The whole body, newlines included, is parsed as one JSON value and stored under
            // result.
            obj.add("result", jParser.parse(sb.toString()))
        } catch (e: JsonSyntaxException) {
            // A 200 body that is not JSON
            return jParser.parse("{fetch_result:false, fetch_status:\"Data Exchange Failed.\"}").asJsonObject
        }
        obj.addProperty("fetch_result", true) //Success request
        obj.addProperty("code", 200) //Success status.

        return obj
    }

    override fun onPostExecute(result:JsonObject) {
        // Every object built by doInBackground sets fetch_result, so this read finds it.
        if (result["fetch_result"].asBoolean) { //success to exchange data with server
            if (result.has("code")) {
                val code = result["code"].asInt
                if (code == 200) {
                    mCallBack?.onUploadSuccess(result["result"])
                } else {
                    val errRef = result["info"]
                    // With the example above, info holds an object with info, so err is "missing";
                    // a primitive info such as "" is used as it is.
                    val err =  if (errRef.isJsonObject && errRef.asJsonObject.has("info")) //error info may be a nested json object
                                    result["info"].asJsonObject["info"].asString
                                else if (errRef.isJsonPrimitive) errRef.asString
                                else errRef.toString() // an empty body (JSON null) or an object without info
                    mCallBack?.onUploadError(code, result["error"].asString, err)
                }
            } else { // No status code in the result
                result.addProperty("fetch_status", "No status Error.")
                mCallBack?.onUploadFailed(result)
            }
        } else { //Failed when connection or exchange the data
            mCallBack?.onUploadFailed(result)
        }
        // Runs after whichever of the three outcome callbacks fired.
        mCallBack?.onUploadFinished()
    }
}
