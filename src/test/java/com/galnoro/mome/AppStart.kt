package com.galnoro.mome

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start (README, "Start"; `bash build/start.sh`): runs the app in its host as a tap on its
 * icon would, and prints what the screen then shows. Not a test: its name is outside surefire's
 * default includes, so only `-Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // The host's parts: the permissions, a camera, services bound for real, OkHttp's URL
        // handler (TestHost); the outside addresses are the stand-ins (pom.xml, surefire).
        val app = RuntimeEnvironment.getApplication() as MoMeApplication
        TestHost.phone(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: android.app.Activity = TestHost.launch(MainActivity::class.java, launch).get()
        // The screens the app opens are started as the system would.
        while (true) {
            TestHost.waitFor(3) { shadowOf(Looper.getMainLooper()).idle(); false }
            val next = shadowOf(app).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<android.app.Activity>
            activity = TestHost.launch(cls, next).get()
        }
        println("== ${activity.javaClass.simpleName} ==")
        TestHost.texts(activity.window.decorView).forEach { println(it) }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d ->
            println("== dialog ==")
            TestHost.texts(d.window!!.decorView).forEach { println(it) }
        }
    }
}
