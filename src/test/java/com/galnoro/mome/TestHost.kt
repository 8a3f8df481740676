package com.galnoro.mome

import android.Manifest
import android.app.Application
import android.content.Intent
import com.galnoro.mome.newservice.RetrofitFactory
import com.galnoro.net.GrpcApiManager
import android.hardware.Camera
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.Timer
import kotlin.concurrent.thread

/**
 * The host's parts that a phone gives the app, and the stand-in server's own side (/_stub/).
 */
object TestHost {
    /** The stand-in server, as the app's settings name it. */
    val server: String = System.getProperty("mome.server")

    init {
        // Like a phone's log, the host prints what crashes a thread (the app's handler then ends it).
        Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("FATAL EXCEPTION in ${t.name}"); e.printStackTrace() }
        // On Android the platform's HttpURLConnection is OkHttp's; once per JVM.
        try {
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
        } catch (e: Error) {
        }
    }

    /**
     * Ends the test's app as the end of its process would: the device status timer (a JVM-wide
     * object here) stops with it, so it never fires with the context of an app Robolectric has torn
     * down. Call it after each Robolectric test.
     */
    fun endProcess() {
        val timer = GrpcApiManager::class.java.getDeclaredField("updateTimer").apply { isAccessible = true }
        (timer.get(GrpcApiManager) as Timer).cancel()
        timer.set(GrpcApiManager, Timer())
    }

    /** Grants the runtime permissions as the user would. */
    fun grantPermissions(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** The phone's parts the app's start needs: the permissions, a camera, services bound for real. */
    fun phone(app: Application) {
        grantPermissions(app)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        System.setProperty("robolectric.bindRealServices", "true")
    }

    /**
     * Starts [cls] as a phone does: an activity that finishes in onCreate is destroyed without
     * being started or resumed (Robolectric's setup() would go on). Such an activity bound no
     * service, and a phone refuses to unbind one that was never bound.
     */
    fun <T : android.app.Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
            Robolectric.buildActivity(cls, intent).create().apply {
                if (!get().isFinishing) start().postCreate(null).resume().visible().topActivityResumed(true)
                else with(shadowOf(get().application)) {
                    setUnbindServiceShouldThrowIllegalArgument(true)
                    destroy()
                    setUnbindServiceShouldThrowIllegalArgument(false)
                }
            }

    fun call(method: String, path: String, body: String? = null, token: String? = null): String {
        val conn = URL(server + path.removePrefix("/")).openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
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

    /** The texts a user sees in [root]'s tree: shown TextViews, buttons and entries (or their hints). */
    fun texts(root: View): List<String> = when {
        !root.isShown -> emptyList()
        root is TextView -> listOfNotNull((root.text?.takeIf { it.isNotBlank() } ?: root.hint)?.toString()?.takeIf { it.isNotBlank() })
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** A server that answers one request with [reply]; [request] is what it got: headers, a blank line, the body. */
    class AnswerOnce(reply: String) {
        private val socket = ServerSocket(0)
        val root = "http://127.0.0.1:${socket.localPort}/"
        @Volatile var request = ""

        init {
            thread {
                socket.use { it.accept().use { c ->
                    val input = c.getInputStream().bufferedReader()
                    val got = StringBuilder()
                    generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.forEach { got.append(it).append("\n") }
                    got.append("\n")
                    if (got.contains("chunked")) while (true) {
                        val size = input.readLine().trim().toInt(16)
                        if (size == 0) break
                        repeat(size) { got.append(input.read().toChar()) }
                        input.readLine()
                    }
                    request = got.toString()
                    c.getOutputStream().write(reply.toByteArray())
                } }
            }
        }
    }

    /** Runs [block] with the setting [key] pointed at [root]. */
    fun pointed(key: String, root: String, block: () -> Unit) {
        val saved = System.getProperty(key)
        System.setProperty(key, root)
        try { block() } finally { System.setProperty(key, saved) }
    }

    /** Runs [block] with the Retrofit service's address pointed at a closed port. */
    fun retrofitOutOfReach(block: () -> Unit) = try {
        RetrofitFactory.apiService = null
        pointed("mome.retrofit", "http://127.0.0.1:1/", block)
    } finally {
        RetrofitFactory.apiService = null
    }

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
