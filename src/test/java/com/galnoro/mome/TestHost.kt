package com.galnoro.mome

import android.Manifest
import android.app.Application
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/**
 * The host's parts that a phone gives the app, and the stand-in server's own side (/_stub/).
 */
object TestHost {
    /** The stand-in server, as the app's settings name it. */
    val server: String = System.getProperty("mome.server")

    init {
        // On Android the platform's HttpURLConnection is OkHttp's; once per JVM.
        try {
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
        } catch (e: Error) {
        }
    }

    /** Grants the runtime permissions as the user would. */
    fun grantPermissions(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    fun call(method: String, path: String, body: String? = null): String {
        val conn = URL(server + path.removePrefix("/")).openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return stream?.bufferedReader()?.readText() ?: ""
    }

    fun getArray(path: String) = JSONArray(call("GET", path))

    fun getObject(path: String) = JSONObject(call("GET", path))

    fun post(path: String, json: String) = call("POST", path, json)

    fun reset() = post("/_stub/reset", "{}")

    /** Waits up to [seconds] for [condition]. */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            Thread.sleep(100)
        }
        return condition()
    }
}
