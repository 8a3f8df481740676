/*
 * Checks RecordFileUtil's frame buffer and the EncodeRecorder built on it. setUp empties the
 * frames folder, drops the database and EncodeRecorder's cached instance, and clears the camera
 * position, so each test starts with no frames and a new recorder. Frames are saved as files named
 * timeUs_flags. One test clears older ones through VideoProcessService.clearFrames, one calls the
 * internal encodeVideo by reflection, and one drives recorder presses and reads the tasks they
 * store.
 */
package com.galnoro.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Environment
import com.galnoro.model.Activity
import com.galnoro.model.ActivityManager
import com.galnoro.mome.MoMeApplication
import com.galnoro.mome.TestHost
import com.galnoro.mome.record.AbstractRecorder
import com.galnoro.mome.record.EncodeRecorder
import com.galnoro.room.database.GalnoroAppDataBase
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
import org.robolectric.util.ReflectionHelpers.setStaticField
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.FutureTask

@RunWith(RobolectricTestRunner::class)
class BufferedRecordingTest {
    @After
    fun endProcess() = TestHost.endProcess()

    private val app get() = RuntimeEnvironment.getApplication() as MoMeApplication
    private val frames get() = File(RecordFileUtil.getFolder())

    @Before
    fun setUp() {
        GalnoroAppDataBase.destroyInstance()
        frames.deleteRecursively()
        // EncodeRecorder keeps one static instance; clearing it stops a recorder from an earlier
        // test, with that test's listener, being returned.
        setStaticField(EncodeRecorder::class.java, "mInstance", null)
        ActivityManager.mCamPosition = null
    }

    /**
     * timeUs is in microseconds and flags are MediaCodec buffer flags; the payload is size zero
     * bytes.
     */
    private fun save(timeUs: Long, flags: Int, size: Int) = RecordFileUtil.saveFrame(timeUs, flags, ByteBuffer.wrap(ByteArray(size)))
    /**
     * File names only, from every subfolder.
     */
    private fun kept() = frames.walk().filter { it.isFile }.map { it.name }.toSet()

    @Test
    fun framesAreKeptUnderMomeFramesAndClearFramesRemovesOlderOnes() {
        val now = System.currentTimeMillis()
        // An hour-old key frame (flag 1) and a current non-key frame, their millisecond times
        // times 1000.
        save((now - 3_600_000) * 1000, 1, 1)
        save(now * 1000, 0, 1)
        assertTrue(frames.path.endsWith("mome/frames"))
        assertEquals(setOf("${(now - 3_600_000) * 1000}_1", "${now * 1000}_0"), kept())
        // A folder of another name is no day's frames: removed with the old ones. The limit is the
        // newest frame's own time, as a folder newer than the limit ends the walk before "notes".
        File(frames, "notes/a").mkdirs()
        Robolectric.buildService(VideoProcessService::class.java).create().get().clearFrames(now) {}
        assertEquals(setOf("${now * 1000}_0"), kept())
        assertFalse(File(frames, "notes").exists())
    }

    @Test
    fun aClipIsMuxedFromTheFirstKeyFrameAtTheStartToTheKeyFrameAfterTheEnd() {
        val t = 1_700_000_000_000_000L
        val key = MediaCodec.BUFFER_FLAG_KEY_FRAME
        // Payload sizes 1, 2, 4 and so on up to 32 are powers of two, so the clip's length tells
        // exactly which frames went in.
        save(t - 500_000, key, 1)
        save(t + 100_000, 0, 2)
        save(t + 200_000, key, 4)
        save(t + 700_000, 0, 8)
        save(t + 1_300_000, key, 16)
        save(t + 1_500_000, 0, 32)
        val out = File(app.cacheDir, "clip.mp4")
        // encodeVideo is internal to the app's module (getVideo calls it with the encoder's format).
        val encode = RecordFileUtil::class.java.declaredMethods.first { it.name.startsWith("encodeVideo") }
        // Start t, 1000 ms long, so the window ends at t + 1,000,000 µs.
        val clip = encode.invoke(RecordFileUtil, MediaFormat.createVideoFormat("video/avc", 1080, 1920), out, t, 1000L, 0)
        // The key frame at t - 500,000 lies before the start, so the clip opens at the key frame
        // at t + 200,000 and ends at the first key frame after the window, t + 1,300,000; 200
        // matches that 200,000 µs start offset in ms.
        assertEquals(VideoFile(out, t + 200_000, t + 1_300_000, 200), clip)
        // 28 = 4 + 8 + 16: the frames at t + 200,000, t + 700,000 and t + 1,300,000.
        assertEquals(28L, out.length())
    }

    @Test
    fun aPressMakesOneTaskCutFourSecondsLaterAndASecondPressCancelsIt() {
        // Site s1 prefixes the task ids, as "s1_" followed by the press time in ms.
        ActivityManager.currentActivity = Activity("a1", "Cup", arrayListOf("s1"))
        val service = Robolectric.buildService(VideoProcessService::class.java).create().get()
        val events = mutableListOf<String>()
        val recorder = EncodeRecorder.instance(object : AbstractRecorder.OnRecordListener {
            override fun onStart() { events += "start" }
            override fun onCancel() { events += "cancel" }
            override fun onStop(isSucceed: Boolean) { events += "stop $isSucceed" }
        })
        // The DAO query runs on a separate thread, as Room refuses the main thread; get() blocks
        // until it returns.
        val rows = { FutureTask { GalnoroAppDataBase.getInstance(app)!!.goalTaskDao().getAll() }.also { Thread(it).start() }.get() }

        recorder.record(service, false)
        assertTrue(TestHost.waitFor { recorder.curRecTimer != null })
        val task = rows().single()
        val dcim = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MoMe")
        assertEquals(File(dcim, "${task.taskId}_0_${app.currentDeviceId}.mp4").path, task.filePath)
        // The task's timestamp is 7,000 ms before the time in its id.
        assertEquals(task.taskId.removePrefix("s1_").toLong() - 7000, task.timestampLong())
        recorder.record(service, false)
        // The second press, made while the timer runs, reports start again and then cancel.
        assertEquals(listOf("start", "start", "cancel"), events)

        // Without an encoder (none here) getVideo has no format: no clip, and the task is not handed on.
        recorder.record(service, false)
        assertTrue(TestHost.waitFor { recorder.curRecTimer != null })
        // At 3.5 s after the third press, four events have arrived and the stop has not; it must
        // come within the next 2 s.
        Thread.sleep(3500)
        assertEquals(4, events.size)
        assertTrue(TestHost.waitFor(2) { events.size == 5 })
        assertEquals("stop false", events[4])
        // Three presses leave two rows, and the row of the clip that could not be cut is still
        // among them.
        assertEquals(2, rows().size)
    }
}
