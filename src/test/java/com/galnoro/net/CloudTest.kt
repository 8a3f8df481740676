/*
 * Drives MainActivity under Robolectric against TestHost's HTTP endpoints to check that video
 * tasks are uploaded, reported and cleaned up, and that the socket answers server events. setUp
 * resets TestHost and rebuilds the Room database. It then registers an UploadEventReceiver that
 * turns each callback into a string in events, and logs in a user it first creates, so
 * app.access_token is set before any screen opens. Tests enter an activity through MainActivity's
 * enter button, hand tasks on, then poll with loop, which runs pending main-thread work on every
 * check. The /_stub endpoints read back what the server received: tasks, stored files and socket
 * emissions.
 */
package com.galnoro.net

import android.os.Looper
import android.view.View
import com.eightbitlab.rxbus.Bus
import com.galnoro.files.DBManager
import com.galnoro.model.ActivityManager
import com.galnoro.mome.MainActivity
import com.galnoro.mome.MoMeApplication
import com.galnoro.mome.R
import com.galnoro.mome.TaskManager
import com.galnoro.mome.TestHost
import com.galnoro.mome.util.Preference
import com.galnoro.room.dao.GoalTaskDao
import com.galnoro.room.database.GalnoroAppDataBase
import com.galnoro.room.entity.GoalTaskEntity
import com.galnoro.room.entity.GoalTaskEntity.Status
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/** Uploads through MainActivity's upload receiver, and the socket, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    /**
     * Filled only by openMain and read by endProcess, so every screen a test built is torn down,
     * even one it left open.
     */
    private val opened = ArrayList<ActivityController<MainActivity>>()

    /** The main screens close as the process ends, and their sockets with them. */
    @After
    fun endProcess() {
        // runCatching keeps a controller that throws, such as one a test already destroyed, from
        // skipping the rest and TestHost.endProcess.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        TestHost.endProcess()
    }

    /**
     * A getter, not a stored value, because Robolectric gives each test its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MoMeApplication
    /**
     * Appended by the receiver registered in setUp, in callback order; tests check both membership
     * and order.
     */
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        TestHost.reset()
        // No permission is granted, so no service is bound, and a phone refuses to unbind one.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true)
        // Dropping the instance first makes later getInstance calls open a database for this
        // test's application.
        GalnoroAppDataBase.destroyInstance()
        DBManager.init(app)
        UploadEventReceiver.register(app, object : UploadEventReceiver() {
            override fun onStart(type: String) { events += "start" }
            // Progress reads as "key current/total", e.g. "t1 200000/200000" once a 200,000-byte
            // clip from clip is fully sent.
            override fun onProgress(type: String, key: String, currentSize: Long, totalSize: Long) { events += "$key $currentSize/$totalSize" }
            override fun onSuccess(type: String, key: String) { events += "success $key" }
            override fun onFailed(type: String, key: String, message: String) { events += "failed $key" }
        })
        // The user must exist on the server before /login accepts the same phone and password; the
        // returned token is reused by enterActivity and the socket checks.
        TestHost.post("/_stub/user", """{"phone":"13800000000","passwd":"pw"}""")
        app.access_token = JSONObject(TestHost.post("/login", """{"phone":"13800000000","passwd":"pw"}""")).getString("access_token")
        // A delegated local, so the assignment below is written to the stored preference and not
        // only to the variable.
        var loginstatus by Preference("loginstatus", false)
        loginstatus = true // as the login screens leave it
    }

    /** Room refuses the main thread. */
    private fun <T> db(query: (GoalTaskDao) -> T): T {
        var result: Any? = null
        // The worker writes result and the caller reads it only after join, so the write is
        // visible; if query throws, that thread dies and result stays null.
        Thread { result = query(GalnoroAppDataBase.getInstance(app)!!.goalTaskDao()) }.apply { start(); join() }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * Each poll first idles the main looper, so receiver callbacks and view updates posted there
     * run between checks; the test fails if condition never holds within TestHost.waitFor's limit.
     */
    private fun loop(condition: () -> Boolean) =
            assertTrue(TestHost.waitFor(20) { shadowOf(Looper.getMainLooper()).idle(); condition() })

    /**
     * setup() takes MainActivity through create, start and resume, so its onResume has already run
     * when this returns.
     */
    private fun openMain() = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened.add(it) }

    /** A new activity with these settings, entered from MainActivity's list; its id. */
    private fun enterActivity(settings: String): String {
        // The activity is created through the API with the user's token, then given settings and
        // one cut config whose default option b carries url ub.
        val id = JSONObject(TestHost.call("POST", "activity", """{"activity_name":"Cup"}""", app.access_token)).getString("activity_id")
        TestHost.post("/_stub/activity/$id", """{"settings":$settings,"cutconfigs":[{"key":"cut","title":"Cut","type":2,
            "default":"b","options":[{"key":"a","url":"ua"},{"key":"b","url":"ub"}]}]}""")
        val main = openMain().get()
        // The click waits until the enter button is clickable, then the second loop waits until
        // ActivityManager reports the new activity as current.
        loop { main.findViewById<View>(R.id.btn_enter).isClickable }
        main.findViewById<View>(R.id.btn_enter).performClick()
        loop { ActivityManager.currentActivity?.id == id }
        return id
    }

    /**
     * 200,000 bytes, so the size checks below read 200000.
     */
    private fun clip(name: String) = File(app.filesDir, name).apply { writeBytes(ByteArray(200_000) { it.toByte() }) }

    /** As MainActivity does after a photo or clip. */
    private fun ready(activityId: String, taskId: String, file: File) =
            DBManager.GoalTask.create(file.path, activityId, "s1", taskId, 1L, "manual", "video") { TaskManager.taskReady(it) }

    /**
     * A JSON array of the socket events of this name that the server has received; tests poll its
     * length to wait for an emission.
     */
    private fun emitted(event: String) = TestHost.getArray("/_stub/emitted?event=$event")

    @Test
    fun aReadyTaskIsCreatedStoredAndFinished() {
        // With empty settings there is no src provider, and the stored-file check below finds the
        // file under "oss".
        val id = enterActivity("{}")
        val file = clip("clip1.mp4")
        ready(id, "t1", file)
        // Both conditions are needed because the success callback and the row's removal are
        // separate steps; either alone could let the checks below run early.
        loop { "success t1" in events && db { it.getAll() }.isEmpty() }
        val task = TestHost.getArray("/_stub/tasks").getJSONObject(0)
        // The server's task record holds user u1, the file name as key, and url ub of option b,
        // the cut config's default.
        assertEquals(listOf("t1", "u1", "clip1.mp4", "ub"), listOf(task["taskId"], task["user"], task["fileKey"],
                task.getJSONObject("cutconfigs").getJSONObject("cut")["url"]))
        val stored = TestHost.getObject("/_stub/files").getJSONArray("oss").getJSONObject(0)
        assertEquals("moment clip1.mp4 200000", "${stored["bucket"]} ${stored["key"]} ${stored["size"]}")
        // Only the first and the last two events are compared, as the number of progress events in
        // between can vary.
        assertEquals(listOf("start", "t1 200000/200000", "success t1"), listOf(events.first()) + events.takeLast(2))
        assertFalse(file.exists())
        // The single_video_upload emission can arrive after the success callback, so it is awaited
        // on its own.
        assertTrue(TestHost.waitFor { emitted("single_video_upload").length() > 0 })
        val sent = emitted("single_video_upload").getJSONObject(0).getJSONObject("data")
        assertEquals("t1 clip1.mp4 ${app.access_token}", "${sent["taskId"]} ${sent["fileName"]} ${sent["accessToken"]}")
    }

    /**
     * The host is given without a scheme, as host:port/path.
     */
    private fun fileServer(host: String) = enterActivity("""{"src":{"provider":"galnoro_file_server","url":"$host"}}""")

    @Test
    fun theFileServerGetsTheFile() {
        val id = fileServer(TestHost.server.removePrefix("http://") + "upload")
        ready(id, "t2", clip("clip2.mp4"))
        loop { "success t2" in events && db { it.getAll() }.isEmpty() }
        // The file server keeps the upload under the activity id and file name.
        assertEquals(200_000, TestHost.call("GET", "/_stub/files?name=$id/clip2.mp4").length)
    }

    @Test
    fun aRefusingServerFailsTheTask() {
        // Nothing listens on port 1, so the connection is refused and the row stays in the table
        // rather than being removed.
        ready(fileServer("127.0.0.1:1/upload"), "t3", clip("clip3.mp4"))
        // status is stored as the enum's ordinal.
        loop { "failed t3" in events && db { it.find("t3") }?.status == Status.FAILED.ordinal }
    }

    @Test
    fun resumeRestartsAndFinishesTasks() {
        // Rows are inserted directly, each with its own clip, as a previous run would leave them;
        // nothing uploads them until MainActivity resumes.
        fun task(name: String, status: Status) = db { it.insert(GoalTaskEntity(null, "1", name, "s1", "1", "",
                clip("$name.mp4").path, "manual", "video", "1.0").apply { setStatus(status) }) }
        // An interrupted upload alone first: no other task's end scans the ready ones again.
        task("a", Status.UPLOADING)
        val first = openMain() // its onResume resumes the tasks
        loop { db { it.getAll() }.isEmpty() && "success a" in events }
        // After a restart a phone has one main screen, and no ready task waits beside c.
        first.pause().stop().destroy()
        // Row c is already UPLOADED: the oss check below finds only a.mp4, yet c's clip is deleted
        // and c is still announced.
        task("c", Status.UPLOADED)
        openMain()
        loop { db { it.getAll() }.isEmpty() }
        val oss = TestHost.getObject("/_stub/files").getJSONArray("oss")
        assertEquals(listOf("a.mp4"), List(oss.length()) { oss.getJSONObject(it).getString("key") })
        assertFalse(File(app.filesDir, "c.mp4").exists())
        // Sorted because the two announcements come from separate screens and their order is not
        // fixed.
        val announced = { emitted("single_video_upload").let { e -> List(e.length()) { e.getJSONObject(it).getJSONObject("data").getString("taskId") } } }
        assertTrue(TestHost.waitFor { announced().sorted() == listOf("a", "c") })
    }

    @Test
    fun theSocketAnswersItsDeviceAndPostsServerEvents() {
        val me = app.getDeviceId(app)
        fun emit(event: String, data: String) = TestHost.post("/_stub/emit", """{"event":"$event","data":$data}""")
        // A reopen: the closed main screen's socket is gone. An answer goes out through the
        // newest socket, so once one arrives that socket is connected.
        openMain().pause().stop().destroy()
        openMain()
        // isAlive is re-sent on every poll until an imAlive answer shows up.
        assertTrue(TestHost.waitFor { emit("isAlive", """{"deviceId":"$me"}"""); emitted("imAlive").length() > 0 })
        // Gives answers to earlier polls time to arrive before the count is taken at before.
        Thread.sleep(500)
        val got = CopyOnWriteArrayList<Any>()
        // Subscribers add from whatever thread the socket posts on while the test thread reads,
        // hence the copy-on-write list.
        val subs = listOf(Bus.observe<OnGoalEvent>().subscribe { got += it }, Bus.observe<OnRemoteShot>().subscribe { got += it })

        // Answers are counted only from here: the "other" device must get none, this device
        // exactly one.
        val before = emitted("imAlive").length()
        emit("isAlive", """{"deviceId":"other"}""")
        emit("isAlive", """{"deviceId":"$me"}""")
        Thread.sleep(500)
        val answers = emitted("imAlive")
        assertEquals(listOf(me), List(answers.length() - before) { answers.getJSONObject(before + it).getJSONObject("data")["deviceId"] })

        // The timestamp lies 500 ms in the past, so the delay get_goal_delaytime reports
        // afterwards is at least 500.
        emit("prepare_upload", """{"siteId":"s1","taskId":"t9","timestamp":"${System.currentTimeMillis() - 500}"}""")
        emit("remote_shot", """{"siteId":"s1","index":"1","ratio":"16:9","deviceId":"$me"}""")
        assertTrue(TestHost.waitFor { got.any { it is OnGoalEvent } && got.any { it is OnRemoteShot } })
        // Bus is a process-wide object, so the subscriptions are ended before the assertions can
        // fail.
        subs.forEach { it.unsubscribe() }
        assertEquals("t9", got.filterIsInstance<OnGoalEvent>().first().taskId)
        assertTrue(ApiManager.get_goal_delaytime() >= 500)
        assertEquals(OnRemoteShot("s1", "1", "16:9", me), got.filterIsInstance<OnRemoteShot>().first())
    }
}
