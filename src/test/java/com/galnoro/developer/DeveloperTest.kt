/*
 * Drives the developer screens through Robolectric and checks what they leave behind: files moved
 * and logged on external storage, requests to the app's server, and texts on screen. tools opens
 * DeveloperActivity on a pager page (going by these tests, 0 verify, 1 cognition, 2 file transfer,
 * 3 the leave button), page finds that page's fragment view, and pick answers the document picker
 * the page started. Background work is awaited with TestHost.waitFor, idling the main looper on
 * each poll so posted UI updates land. Each test grants permissions first and ends the process
 * afterwards, which replaces the shared status timer.
 */
package com.galnoro.developer

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galnoro.common.R
import com.galnoro.developer.ui.CognitionFragment
import com.galnoro.developer.ui.DeveloperActivity
import com.galnoro.developer.ui.FileTransferFragment
import com.galnoro.developer.ui.VerifyFragment
import com.galnoro.mome.TestHost
import com.galnoro.mome.ui.newlogin.LoginByPhonePwdActivity
import com.galnoro.net.CloudStorageService.FileTransferListener
import com.galnoro.net.CloudStorageService.HttpFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.Permission
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DeveloperTest {
    @After
    fun endProcess() = TestHost.endProcess()

    private val app = RuntimeEnvironment.getApplication()
    private val ext get() = Environment.getExternalStorageDirectory()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val docs = "com.android.externalstorage.documents"

    @Before
    fun setUp() = TestHost.grantPermissions(app)

    /**
     * idle runs the page change, and anything it posts, before the caller reads views.
     */
    private fun tools(page: Int, intent: Intent? = null) = Robolectric.buildActivity(DeveloperActivity::class.java, intent).setup().get()
            .also { it.findViewById<ViewPager>(R.id.container).currentItem = page; looper.idle() }

    /**
     * single() fails unless exactly one fragment of type F is attached, and its view must already
     * exist.
     */
    private inline fun <reified F : Fragment> Activity.page() =
            (this as DeveloperActivity).supportFragmentManager.fragments.filterIsInstance<F>().single().view!!

    /** Answers the picker the page started as the system's documents UI does, with [uri]. */
    private fun Activity.pick(uri: Uri) = shadowOf(this).run {
        receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        looper.idle()
    }

    /**
     * A real 4x4 PNG, so anything that decodes the test images gets a valid picture.
     */
    private fun png() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.waitFor(id: Int, text: String) = assertTrue(TestHost.waitFor { looper.idle(); text(id) == text })

    private fun login() = Robolectric.buildActivity(LoginByPhonePwdActivity::class.java).setup().get()

    @Test
    fun developerModeReplacesTheScreensUntilLeft() {
        // The folder fixed when Developer first loaded: Robolectric gives each test a new storage.
        val root = Developer::class.java.getDeclaredField("rootPath").apply { isAccessible = true }.get(null)
        // This config turns developer mode on before the login screen starts.
        val conf = File(root as String, "developer.conf").apply { parentFile.mkdirs(); writeText("Enable=1\n") }
        val login = login()
        val started = shadowOf(login).nextStartedActivity
        // With developer mode on, login is expected to finish itself and open DeveloperActivity.
        assertEquals(true to DeveloperActivity::class.java.name, login.isFinishing to started.component!!.className)

        val leave = tools(3, started).findViewById<View>(R.id.btn_leave)
        val saved = System.getSecurityManager()
        // System.exit would end the test JVM, so checkExit turns it into a SecurityException
        // carrying the status, while checkPermission lets every other check pass, including
        // putting the saved manager back.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        val exit = try { leave.performClick(); null } catch (e: SecurityException) { e.message } finally { System.setSecurityManager(saved) }
        // Leaving exits with status 0 and rewrites the config to Enable=0.
        assertEquals("exit 0" to "Enable=0\n", exit to conf.readText())
        val again = login()
        // A new login now stays open and starts nothing.
        assertEquals(false to null, again.isFinishing to shadowOf(again).nextStartedActivity)
    }

    @Test
    fun imageFoldersAreSortedAndCounted() {
        val data = File(ext, "mome/set")
        listOf("positive/a.png", "positive/b.png", "negative/c.png").forEach { File(data, it).apply { parentFile.mkdirs(); writeBytes(png()) } }
        val tools = tools(1)
        val view = tools.page<CognitionFragment>()
        view.click(R.id.btn_choose_file)
        tools.pick(DocumentsContract.buildTreeDocumentUri(docs, "primary:mome/set"))
        view.findViewById<EditText>(R.id.et_confidence).setText("1")

        view.click(R.id.btn_start)
        // Right after start, the status shows processing and a confidence of 1 has been replaced
        // by 0.9.
        assertEquals(app.getString(R.string.label_processing) to "0.9", view.text(R.id.tv_status) to view.text(R.id.et_confidence))
        view.waitFor(R.id.tv_status, app.getString(R.string.label_completed))
        // Listed in this folder order with each folder sorted, the three images must each turn up
        // exactly once among pN, nN, positive and negative; list() gives null for a missing folder
        // and fails here.
        assertEquals(listOf("a.png", "b.png", "c.png"), listOf("pN", "nN", "positive", "negative").flatMap { File(data, it).list()!!.sorted() })
        // Column names first, then the counts, with 2 images under positive and 1 under negative
        // for this run.
        assertEquals("confidence: 0.9\ntp\tfp\tpositive\tny\tnegative\n0\t2\t2\t0\t1", File(data, "result.log").readText())
        // A second run counts its own images only.
        File(data, "positive/d.png").writeBytes(png())
        view.click(R.id.btn_start)
        view.waitFor(R.id.tv_status, app.getString(R.string.label_completed))
        // Only d.png is counted, with positive 1 and negative 0, so the earlier images are no
        // longer in those folders.
        assertEquals("confidence: 0.9\ntp\tfp\tpositive\tny\tnegative\n0\t1\t1\t0\t0", File(data, "result.log").readText())

        // A run that ends after its page has left the pager ends quietly
        File(data, "positive/e.png").writeBytes(png())
        File(data, "result.log").delete()
        view.click(R.id.btn_start)
        // Moving to page 3 without animation takes the cognition page out of the pager while the
        // run is still going.
        tools.findViewById<ViewPager>(R.id.container).setCurrentItem(3, false)
        looper.idle()
        assertTrue(TestHost.waitFor { File(data, "result.log").exists() })
        // The pause after the log appears lets any later update from the run be posted, and idle
        // then runs it against the page that has left; any exception fails the test.
        Thread.sleep(500)
        looper.idle()
    }

    /** MediaMetadataRetriever's shadow, noting the frame times asked for. */
    @Implements(MediaMetadataRetriever::class)
    class FrameLog : ShadowMediaMetadataRetriever() {
        /**
         * Gets the bitmap from Robolectric's shadow, then records the requested time in
         * microseconds.
         */
        @Implementation
        override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = super.getFrameAtTime(timeUs, option).also { times += timeUs }

        companion object {
            /**
             * One list for every retriever instance; the test clears it before the run it checks.
             */
            val times = CopyOnWriteArrayList<Long>()
        }
    }

    @Test
    @Config(shadows = [FrameLog::class])
    fun videoFramesAreSampledAtTheFrameRate() {
        // The file holds only the text "mp4"; the duration comes from the metadata registered next
        // for its path, 3000 ms.
        val video = File(ext, "mome/clip.mp4").apply { parentFile.mkdirs(); writeText("mp4") }
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        val tools = tools(1)
        val view = tools.page<CognitionFragment>()
        view.click(R.id.btn_choose_video)
        tools.pick(DocumentsContract.buildDocumentUri(docs, "primary:mome/clip.mp4"))
        view.findViewById<EditText>(R.id.et_frame_rate).setText("0")
        view.findViewById<EditText>(R.id.et_confidence).setText("")

        FrameLog.times.clear()
        view.click(R.id.btn_video_start)
        // A frame rate of 0 is expected to become 1, and an empty confidence to become 0.4.
        assertEquals("1" to "0.4", view.text(R.id.et_frame_rate) to view.text(R.id.et_confidence))
        view.waitFor(R.id.tv_status, app.getString(R.string.label_completed))
        // 3000 ms sampled at 1 frame per second gives three frame times, 0, 1 and 2 seconds, in
        // microseconds.
        assertEquals(listOf(0L, 1000000L, 2000000L), FrameLog.times)
        // result.log is written beside the video.
        assertEquals("No detected", File(video.parent, "result.log").readText())
    }

    @Test
    fun cloudVerifyingSetIsDownloadedAndRun() {
        TestHost.reset()
        listOf("verifying/a.png", "verifying/b.png", "other/c.png").forEach {
            // Each image is stored on the server with a PUT; only the two under verifying/ are
            // expected back in the result.
            val put = URL(TestHost.server + "oss/mome-detected/" + it).openConnection() as HttpURLConnection
            put.requestMethod = "PUT"
            put.doOutput = true
            put.outputStream.use { out -> out.write(png()) }
            assertEquals(HttpURLConnection.HTTP_OK, put.responseCode)
        }
        val view = tools(0).page<VerifyFragment>()
        view.click(R.id.btn_start)
        assertTrue(TestHost.waitFor { looper.idle(); view.text(R.id.tv_result).isNotEmpty() })
        // Blocks are split at blank lines and compared as a set, so their order is not checked;
        // one of them also carries the download failure count.
        val blocks = view.text(R.id.tv_result).split("\n\n").filter { it.isNotEmpty() }.toSet()
        assertEquals(setOf("Download Failed: 0\nverifying/a.png: ", "verifying/b.png: "), blocks)
        // The start button is enabled again once the result is shown.
        assertTrue(view.findViewById<View>(R.id.btn_start).isEnabled)
    }

    @Test
    fun aChosenFileIsUploadedToTheFileServer() {
        TestHost.reset()
        // The system's external storage documents provider, which UriUtils asks the platform for.
        val storage = ComponentName("com.android.externalstorage", "com.android.externalstorage.ExternalStorageProvider")
        // Both the provider entry and its PROVIDER_INTERFACE filter are registered, so a lookup by
        // authority or by interface finds it.
        shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().apply { authority = docs; packageName = storage.packageName; name = storage.className })
        shadowOf(app.packageManager).addIntentFilterForProvider(storage, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        File(ext, "mome/up.txt").apply { parentFile.mkdirs(); writeText("hello cloud") }
        val tools = tools(2)
        val view = tools.page<FileTransferFragment>()
        val shown = mutableListOf<String>()
        // Every text change is recorded, so the order of all messages is checked and not just the
        // last one.
        view.findViewById<TextView>(R.id.tv_message).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) { shown += s.toString() }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        view.click(R.id.btn_upload)
        tools.pick(DocumentsContract.buildDocumentUri(docs, "primary:mome/up.txt"))
        view.waitFor(R.id.tv_message, "Upload 'testKey' Success")
        // Progress reads 0 of 11 because "hello cloud" is 11 bytes.
        assertEquals(listOf("Upload Start", "Upload 'testKey' Progress: 0 / 11", "Upload 'testKey' Success"), shown)
        // The uploaded content is read back from the server under prefix/up.txt.
        assertEquals("hello cloud", TestHost.call("GET", "/_stub/files?name=prefix/up.txt"))
        // The upload events stay in the app
        val events = shadowOf(app).broadcastIntents.filter { it.action == "com.galnoro.net.UploadEventReceiver" }
        // Three broadcasts, one for each message, each limited to this app's package.
        assertTrue(events.size == 3 && events.all { it.`package` == app.packageName })

        // A file server that answers with no body (a 304) gets a failed upload
        val server = TestHost.AnswerOnce("HTTP/1.1 304 Not Modified\r\n\r\n")
        val outcomes = CopyOnWriteArrayList<String>()
        // The host and port are passed without the scheme; up2.txt is written first so the upload
        // has a body.
        HttpFile.upload(server.root.removePrefix("http://"), File(ext, "mome/up2.txt").apply { writeText("again") }, "k", "up.txt", "t", object : FileTransferListener {
            override fun onSuccess(key: String) { outcomes += "success" }
            override fun onProcess(key: String, currSize: Long, totalSize: Long) {}
            override fun onFailed(key: String, message: String) { outcomes += message }
        })
        // The listener may be reached through a main-thread post, so the looper is idled on each
        // poll.
        assertTrue(TestHost.waitFor { looper.idle(); outcomes.isNotEmpty() })
        // The reason text of the 304 is what reaches onFailed.
        assertEquals(listOf("Not Modified"), outcomes)
    }
}
