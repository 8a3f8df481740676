/*
 * Runs the application object under Robolectric and checks what it sets up: the wifi network read
 * from a config file, GoalTask records moving through their states in DBManager, migration of
 * older database schemas, the saved current activity, and the device status sent to the server.
 * setUp drops the cached database instance so that each test opens the mome.db of its own files.
 * DBManager answers through callbacks on its own thread, so await turns each call into a blocking
 * one.
 */
package com.galnoro.mome

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Environment
import com.galnoro.device.StatusCollector
import com.galnoro.files.DBManager
import com.galnoro.files.FileUtil
import com.galnoro.model.Activity
import com.galnoro.model.ActivityManager
import com.galnoro.net.GrpcApiManager
import com.galnoro.room.database.GalnoroAppDataBase
import com.galnoro.room.entity.GoalTaskEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppObjectTest {
    /**
     * Hands teardown to TestHost.endProcess after every test, so nothing started by one test runs
     * on into the next.
     */
    @After
    fun endProcess() = TestHost.endProcess()

    private lateinit var app: MoMeApplication

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as MoMeApplication
        // The database object outlives one test's files: open this test's mome.db.
        GalnoroAppDataBase.destroyInstance()
    }

    /** Waits for a DBManager call, which answers on its own thread. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        // The callback stores the value before it counts down, so result is set by the time the
        // await returns.
        val latch = CountDownLatch(1)
        var result: T? = null
        call { result = it; latch.countDown() }
        // Fails the test after ten seconds instead of hanging when a callback never comes.
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        // The cast is unchecked because T is erased, so a null result passes when T is nullable,
        // as with popUploaded below.
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    @Test
    fun theAppObjectStartsAndAddsTheWifiConfig() {
        // By now the test's application has run onCreate, which set the static instance to itself.
        assertSame(app, MoMeApplication.instance)
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // No wifi.json at the first start: only logged.
        assertTrue(wifi.configuredNetworks.isEmpty())

        // Writes the file where the app looks for it, then runs onCreate again so that it is read
        // this time.
        val dir = File(Environment.getExternalStorageDirectory(), "mome/config").apply { mkdirs() }
        File(dir, "wifi.json").writeText("""{"ssid": "field", "passphrase": "secret"}""")
        app.onCreate()
        // The SSID comes back wrapped in double quotes, the form WifiConfiguration uses for a
        // plain network name.
        assertEquals(listOf("\"field\""), wifi.configuredNetworks.map { it.SSID })
    }

    @Test
    fun taskRecordsGoThroughTheirStates() {
        // DBManager needs the context before any GoalTask call.
        DBManager.init(app)
        // The new task t1 for activity a1 and site s1 starts in CREATED state.
        val created = await<GoalTaskEntity> { DBManager.GoalTask.create("/f.mp4", "a1", "s1", "t1", 5L, "manual", "video", it) }
        assertEquals(GoalTaskEntity.Status.CREATED.ordinal, created.status)
        await<Unit> { cb -> DBManager.GoalTask.ready("t1") { cb(Unit) } }
        assertEquals(listOf("t1"), await<List<GoalTaskEntity>> { DBManager.GoalTask.getAllReady(it) }.map { it.taskId })
        // Marking the task uploading and then calling resetUploading puts it back among the ready
        // tasks, as the count of 1 below shows.
        await<Unit> { cb -> DBManager.GoalTask.uploading("t1") { cb(Unit) } }
        await<Unit> { cb -> DBManager.GoalTask.resetUploading { cb(Unit) } }
        assertEquals(1, await<List<GoalTaskEntity>> { DBManager.GoalTask.getAllReady(it) }.size)
        // failed answers with the updated record, now in FAILED state.
        assertEquals(GoalTaskEntity.Status.FAILED.ordinal, await<GoalTaskEntity> { DBManager.GoalTask.failed("t1", it) }.status)
        // uploaded still answers with the record's activity, so its other fields are kept through
        // the state changes.
        val uploaded = await<GoalTaskEntity> { DBManager.GoalTask.uploaded("t1", it) }
        assertEquals("a1", uploaded.activityId)
        assertEquals(1, await<List<GoalTaskEntity>> { DBManager.GoalTask.getAllUploaded(it) }.size)
        // Once t1 is deleted, no uploaded task is left and popUploaded answers null.
        await<Unit> { cb -> DBManager.GoalTask.delete("t1") { cb(Unit) } }
        assertNull(await<GoalTaskEntity?> { DBManager.GoalTask.popUploaded(it) })
        // A task that is gone is left alone
        await<Unit> { cb -> DBManager.GoalTask.ready("t1") { cb(Unit) } }
    }

    @Test
    fun aVersion5DatabaseIsMigrated() {
        // Deletes any earlier file, so the old schema built by hand is the one DBManager opens.
        val file = app.getDatabasePath("mome.db").apply { parentFile.mkdirs(); delete() }
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null).use {
            // The version 5 table has every column except activityId.
            it.execSQL("CREATE TABLE GoalTask (status INTEGER NOT NULL, id INTEGER PRIMARY KEY AUTOINCREMENT, taskId TEXT NOT NULL, siteId TEXT NOT NULL, timestamp TEXT NOT NULL, shift TEXT NOT NULL, filePath TEXT, triggerBy TEXT NOT NULL, mode TEXT NOT NULL, appVersion TEXT NOT NULL)")
            // The row is stored as READY, so it shows up in getAllReady once migrated.
            it.execSQL("INSERT INTO GoalTask VALUES (?, NULL, 'old', 's1', '1', '', '/o.mp4', 'manual', 'video', '1.0')",
                    arrayOf(GoalTaskEntity.Status.READY.ordinal))
            // The SQLite user version marks the file as schema 5, which DBManager.init has to
            // migrate from.
            it.version = 5
        }
        DBManager.init(app)
        val ready = await<List<GoalTaskEntity>> { DBManager.GoalTask.getAllReady(it) }
        // The migrated row keeps its task id and its READY status, and its new activityId is
        // empty.
        assertEquals(listOf("old" to ""), ready.map { it.taskId to it.activityId })
    }

    @Test
    fun aVersion3DatabaseIsMigrated() {
        val file = app.getDatabasePath("mome.db").apply { parentFile.mkdirs(); delete() }
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null).use {
            // Version 3 has neither a status nor the triggerBy, mode, appVersion and activityId
            // columns, so the row is made ready after migration before it is looked up.
            it.execSQL("CREATE TABLE GoalTask (id INTEGER PRIMARY KEY AUTOINCREMENT, taskId TEXT NOT NULL, siteId TEXT NOT NULL, timestamp TEXT NOT NULL, shift TEXT NOT NULL DEFAULT '', filePath TEXT)")
            it.execSQL("INSERT INTO GoalTask VALUES (NULL, 'old', 's1', '1', '', '/o.mp4')")
            it.version = 3
        }
        DBManager.init(app)
        await<Unit> { cb -> DBManager.GoalTask.ready("old") { cb(Unit) } }
        val ready = await<List<GoalTaskEntity>> { DBManager.GoalTask.getAllReady(it) }
        // Each text column added by the migration comes out empty: triggerBy, version and
        // activityId.
        assertEquals(listOf(listOf("old", "", "", "")), ready.map { listOf(it.taskId, it.triggerBy, it.version, it.activityId) })
    }

    @Test
    fun theCurrentActivitySurvivesARestart() {
        val activity = Activity("a1", "Cup", arrayListOf("s1", "s2"), "here", "m", true, Activity.Types.MULTICAM, "2020")
        ActivityManager.currentActivity = activity
        // Setting currentActivity at once writes its id to the app's preferences under
        // curr_activity_id.
        assertEquals("a1", app.pref!!.getString("curr_activity_id", null))
        // loadActivity restores an activity equal to the one that was set, with all its fields.
        ActivityManager.loadActivity()
        assertEquals(activity, ActivityManager.currentActivity)

        // Clearing the activity is saved as well, so loading afterwards gives null.
        ActivityManager.currentActivity = null
        ActivityManager.loadActivity()
        assertNull(ActivityManager.currentActivity)
    }

    @Test
    fun theDeviceStatusReachesTheServer() {
        TestHost.reset()
        // 1,000,000 available blocks of 4096 bytes: over 2 GiB, sent whole.
        ShadowStatFs.registerStats(FileUtil.rootPath, 2_000_000, 1_000_000, 1_000_000)
        // fetchStatus gathers the figures, including the stats registered above, and
        // sendDeviceStatus sends them.
        StatusCollector.fetchStatus(app)
        GrpcApiManager.sendDeviceStatus()
        // The status the app sent after the stats were registered (its timer may send one before).
        val sent = { TestHost.getArray("/_stub/statuses").let { a -> List(a.length()) { a.getJSONObject(it) } }
                .firstOrNull { it.getString("freeDisk") == "4096000000" } }
        // Each status is sent on its own call, which the app then closes
        assertTrue(TestHost.waitFor { sent()?.optBoolean("ended") == true })
        // The free disk sent is the available blocks times the block size: 1,000,000 × 4096 =
        // 4,096,000,000.
        val status = sent()!!
        assertEquals(app.getDeviceId(app), status.getString("deviceId"))
        assertEquals("MoMe", status.getString("appName"))
        assertEquals("1.0", status.getString("appVersion"))
        // A device whose wlan0 gave no id still builds its status
        val id = StatusCollector.deviceId
        // deviceId is a shared field, so the finally block puts it back even when the assertion
        // fails.
        StatusCollector.deviceId = null
        try {
            // buildStatus turns a null device id into an empty string.
            assertEquals("", StatusCollector.buildStatus().deviceId)
        } finally {
            StatusCollector.deviceId = id
        }
    }
}
