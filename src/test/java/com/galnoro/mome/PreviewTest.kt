/*
 * Runs MainActivity's preview screen with VideoProcessService and CognitionService built as
 * Robolectric services. The app reaches those same instances through bindService and the commands
 * delivered to them. setUp registers a back camera, a front camera and a recording profile, and
 * clears the app's static state. open logs a user in, creates an activity with site s1, starts the
 * screen and enters the preview. The helpers then read the service's encode device, camera and
 * MediaRecorder by reflection, and the tests check the recorded state against the tasks and stored
 * files that TestHost's endpoints list. tearDown destroys the screen and delivers its last
 * commands before the process ends.
 */
package com.galnoro.mome

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.galnoro.cognition.CognitionService
import com.galnoro.cognition.DetectedObject
import com.galnoro.cognition.DetectedReceiver
import com.galnoro.cognition.HelloKittyDet
import com.galnoro.device.StatusCollector
import com.galnoro.files.FileUtil
import com.galnoro.model.Activity
import com.galnoro.model.ActivityManager
import com.galnoro.mome.record.NativeRecorder
import com.galnoro.mome.model.ConfigItem
import com.galnoro.mome.ui.ShotButton
import com.galnoro.mome.ui.main.ConfigAdapter
import com.galnoro.mome.ui.main.PreviewFragment
import com.galnoro.room.database.GalnoroAppDataBase
import com.galnoro.video.CameraNoEncodeDevice
import com.galnoro.video.EncodeController.DeviceType
import com.galnoro.video.VideoProcessService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setStaticField
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PreviewTest.ShownSurfaceView::class])
class PreviewTest {
    /** The host's part: a shown SurfaceView's holder has a valid surface. */
    @Implements(SurfaceView::class)
    class ShownSurfaceView : ShadowSurfaceView() {
        /**
         * The surface is made the first time it is asked for and is then returned every time.
         */
        private val shown = object : ShadowSurfaceView.FakeSurfaceHolder() {
            val valid by lazy { Surface(SurfaceTexture(0)) }
            override fun getSurface() = valid
        }
        @Implementation
        override fun getHolder(): SurfaceHolder = shown
    }

    private val app get() = RuntimeEnvironment.getApplication() as MoMeApplication
    /**
     * The preferences named after the package, where the preview keeps flash_on, record_video and
     * auto_record.
     */
    private val pref get() = app.getSharedPreferences(app.packageName, 0)
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var video: ServiceController<VideoProcessService>
    private lateinit var cog: ServiceController<CognitionService>

    @Before
    fun setUp() {
        // Drops the cached database instance, so each test opens its own database file.
        GalnoroAppDataBase.destroyInstance()
        TestHost.reset()
        // Camera 0 faces back and camera 1 faces front; the tests check which id was opened last.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        // A high-quality profile for camera 0 at 1920x1080 and 30 frames per second, for recording
        // to read.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH, 2, 2, 6000000, 30, 1920, 1080, 3, 96000, 44100, 2))
        // The app's singletons outlive one test.
        setStaticField(NativeRecorder::class.java, "mInstance", null)
        // The recording flag is static, so a test that ended mid-clip would otherwise leave it set
        // for the next test.
        setStaticField(PreviewFragment::class.java, "isRecording", false)
        // Clears the camera position kept on ActivityManager, so it is fetched again for the new
        // activity.
        ActivityManager.mCamPosition = null
    }

    @After
    fun tearDown() {
        // Destroying the screen can send commands to the services, and deliver passes them on
        // before the process ends.
        if (::main.isInitialized) main.pause().stop().destroy().also { deliver() }
        TestHost.endProcess()
    }

    /** Delivers the commands the app sent with startService, as the system does. */
    private fun deliver() {
        // Loops until Robolectric's queue of started services is empty, so commands sent while one
        // is handled are delivered too.
        while (true) {
            val i = shadowOf(app).nextStartedService ?: return
            // Robolectric lists bound services too; those carry no command.
            if (i.extras != null) when (i.component?.className) {
                // Each command goes to the matching service's onStartCommand with start id 1, and
                // intents for any other class are dropped.
                VideoProcessService::class.java.name -> video.get().onStartCommand(i, 0, 1)
                CognitionService::class.java.name -> cog.get().onStartCommand(i, 0, 1)
            }
        }
    }

    /** A user logged in with the activity chosen last time (site s1, [fields] set by the cloud) enters it. */
    private fun open(fields: String = "", grant: Boolean = true): PreviewFragment {
        // Sets up the server side: a user, a token, and an activity with site s1 plus any extra
        // fields, for example a type or cut configs.
        TestHost.post("/_stub/user", """{"phone":"13800000000","passwd":"pw"}""")
        val token = JSONObject(TestHost.post("/login", """{"phone":"13800000000","passwd":"pw"}""")).getString("access_token")
        val id = JSONObject(TestHost.call("POST", "activity", """{"activity_name":"Cup"}""", token)).getString("activity_id")
        TestHost.post("/_stub/activity/$id", """{"siteIds":["s1"]$fields}""")
        // Sets up the app side: the token, the login flag and the activity as current, matching
        // what the screen reads on start.
        app.access_token = token
        pref.edit().putBoolean("loginstatus", true).commit()
        ActivityManager.currentActivity = Activity(id, "Cup")
        // When grant is false, TestHost grants no permissions.
        if (grant) TestHost.grantPermissions(app)
        video = Robolectric.buildService(VideoProcessService::class.java).create()
        cog = Robolectric.buildService(CognitionService::class.java).create()
        // Registers each service's binder for its intent, so the app's bindService calls reach
        // these same instances.
        for (s in listOf<ServiceController<out Service>>(video, cog)) {
            val c = s.get().javaClass
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, c), ComponentName(app, c), s.get().onBind(null))
        }
        // Commands sent while the screen is being created are delivered before it starts, so the
        // services are ready when the screen resumes.
        main = Robolectric.buildActivity(MainActivity::class.java).create()
        deliver()
        main.start().postCreate(null).resume().visible()
        // Waits for the list to hold the one activity, then enters it and waits for the preview to
        // resume.
        until { main.get().findViewById<Spinner>(R.id.spn_select_activity).count == 1 }
        main.get().findViewById<Button>(R.id.btn_enter).performClick()
        until { preview()?.isResumed == true }
        return preview()!!
    }

    /**
     * Runs posted main-looper work on each try until cond holds, and fails the test when
     * TestHost.waitFor gives up after its 20 tries.
     */
    private fun until(cond: () -> Boolean) = assertTrue(TestHost.waitFor(20) { looper.idle(); cond() })
    /**
     * Null until the preview fragment has been added.
     */
    private fun preview() = main.get().supportFragmentManager.fragments.filterIsInstance<PreviewFragment>().firstOrNull()
    private fun <T : View> v(id: Int): T = preview()!!.view!!.findViewById(id)
    /**
     * Reads the encode controller's current device from private fields; camera and recorder read
     * further fields of that device.
     */
    private fun device(): Any = getField(getField<Any>(video.get(), "mEncodeController"), "mDevice")
    private fun camera(): Camera = getField(device(), "mCamera")
    /**
     * Null when the device holds no MediaRecorder, as before a clip starts.
     */
    private fun recorder(): ShadowMediaRecorder? = getField<MediaRecorder?>(device(), "mMediaRecorder")?.let { shadowOf(it) }
    private fun recordStatus(): Int = getField(v(R.id.btn_record), "currStatus")
    /**
     * Searches the view tree depth-first for a TextView whose text is exactly the given text.
     */
    private fun shown(text: String, v: View = main.get().window.decorView): Boolean =
            (v is TextView && v.text.toString() == text) || (v is ViewGroup && (0 until v.childCount).any { shown(text, v.getChildAt(it)) })
    private fun waitShown(id: Int) = until { shown(app.getString(id)) }
    /**
     * Lists the keys of the files stored in the given bucket, taken from the oss array of the file
     * listing.
     */
    private fun stored(bucket: String) = TestHost.getObject("/_stub/files").getJSONArray("oss").let { a ->
        List(a.length()) { a.getJSONObject(it) }.filter { it.getString("bucket") == bucket }.map { it.getString("key") } }
    /**
     * Lists every task the app has sent to the server, as JSON objects.
     */
    private fun tasks() = TestHost.getArray("/_stub/tasks").let { a -> List(a.length()) { a.getJSONObject(it) } }

    /**
     * Sends a press, a move by dx and a release at height 10: +600 switches to photo mode, and
     * −2000 switches back to video, as the controls test shows.
     */
    private fun swipe(id: Int, dx: Float) = v<View>(id).run {
        for ((a, x) in listOf(MotionEvent.ACTION_DOWN to 1000f, MotionEvent.ACTION_MOVE to 1000f + dx, MotionEvent.ACTION_UP to 1000f + dx))
            dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, 10f, 0))
    }

    /** Opens a settings list and taps the option rows at [options] of the item titled [item]. */
    private fun configure(open: Int, item: String?, vararg options: Int) {
        v<View>(open).performClick()
        // Gives the settings list 300 ms to open before its rows are tapped.
        looper.idleFor(Duration.ofMillis(300))
        // Rows are TextViews, and the first one whose text equals item is tapped to show its
        // options.
        if (item != null) v<RecyclerView>(R.id.rv_configs).run { (0 until childCount).map { getChildAt(it) as TextView }.first { it.text == item }.performClick() }
        // Options are tapped by adapter position, so a position that is not laid out gives a null
        // holder and the test fails.
        for (o in options) v<RecyclerView>(R.id.rv_options).findViewHolderForAdapterPosition(o)!!.itemView.performClick()
        v<View>(R.id.btn_config_confirm).performClick()
    }

    /** Waits for the clip's recorder, then for its started callback (200 ms later). */
    private fun recording(): ShadowMediaRecorder {
        // The recorder is found once it records, and the started callback comes 200 ms later.
        until { recorder()?.state == ShadowMediaRecorder.STATE_RECORDING }
        looper.idleFor(Duration.ofMillis(200))
        return recorder()!!
    }

    @Test
    fun choosingAnActivityShowsThePreviewWithTheBackCamera() {
        // The back camera's view is the one whose holder becomes the camera's preview display.
        val sv = open().view!!.findViewById<SurfaceView>(R.id.camera_view_back)
        assertEquals(View.VISIBLE, main.get().findViewById<View>(R.id.iv_nav_listener).visibility)
        assertEquals(DeviceType.CAMERA_NO_ENCODE, video.get().currentDeviceType())
        assertTrue(device() is CameraNoEncodeDevice)
        // Entering opens camera 0, the back one, on the device that does not encode.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        assertSame(sv.holder, shadowOf(camera()).previewDisplay)
        assertTrue(shadowOf(camera()).isPreviewing)
        // This activity has no remote settings.
        v<View>(R.id.tv_config_open).performClick()
        // An activity with no cut configs shows the no-configs message when its settings are
        // opened.
        waitShown(R.string.msg_no_configs)
    }

    @Test
    fun aPhotoIsSavedAsATaskAndUploaded() {
        open()
        // Switches to photo mode before pressing the record button.
        swipe(R.id.record_type, 600f)
        v<View>(R.id.btn_record).performClick()
        until { tasks().any { it.getString("mode") == "photo" } }
        val task = tasks().single()
        // The file key joins the task id, index 0 and the device id; the task id is the site s1,
        // an underscore and digits.
        assertEquals("${task.getString("taskId")}_0_${app.currentDeviceId}.jpg", task.getString("fileKey"))
        assertTrue(task.getString("taskId").matches(Regex("s1_\\d+")))
        // The photo is uploaded to the moment bucket under the same key.
        until { stored("moment") == listOf(task.getString("fileKey")) }
        // Once uploaded the photo is deleted from DCIM/MoMe.
        until { File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MoMe").list()!!.isEmpty() }
    }

    @Test
    fun aClipRecordsUntilTheSecondPress() {
        open()
        // In video mode, the press starts a clip in DCIM/MoMe named like a photo but ending in
        // .mp4, capped at 10000 ms.
        v<View>(R.id.btn_record).performClick()
        val rec = recording()
        val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        assertTrue(rec.outputPath.matches(Regex("$dcim/MoMe/s1_\\d+_0_${app.currentDeviceId}\\.mp4")))
        assertEquals(10000, rec.maxDuration)
        assertEquals(ShotButton.STATUS_RECORDING, recordStatus())
        // The volume-up key stops the clip as a second press would, and the recorder is released.
        main.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null)
        until { tasks().any { it.getString("fileKey") == File(rec.outputPath).name } }
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.state)
        assertEquals(ShotButton.STATUS_NORMAL, recordStatus())
        // Auto record is off: detection stays suspended, and the preview says so
        assertEquals(false, ReflectionHelpers.getStaticField<Boolean>(PreviewFragment::class.java, "isDetecting"))

        // A clip that reached its length limit ends by itself; a stop after that finds nothing to stop
        v<View>(R.id.btn_record).performClick()
        // A second clip is started only to be ended by its limit.
        val limited = recording()
        // Fires the max-duration info that the recorder sends when a clip reaches its limit.
        limited.infoListener.onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
        until { tasks().any { it.getString("fileKey") == File(limited.outputPath).name } }
        assertEquals(ShotButton.STATUS_NORMAL, recordStatus())
        video.get().recordVideoStop()
    }

    @Test
    fun theFlashBlinksBeforeAClipAndIsSkippedWithoutAFlashUnit() {
        // The flash preference is on and the package manager reports a flash unit, so the torch is
        // used before the clip.
        pref.edit().putBoolean("flash_on", true).commit()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        open()
        v<View>(R.id.btn_record).performClick()
        // The torch goes on before recording starts, while there is still no recorder.
        until { camera().parameters.flashMode == Camera.Parameters.FLASH_MODE_TORCH }
        assertEquals(null, recorder())
        // The torch goes off 100 ms after it was posted from the recorder's thread.
        assertTrue(TestHost.waitFor(20) { looper.idleFor(Duration.ofMillis(100)); camera().parameters.flashMode == Camera.Parameters.FLASH_MODE_OFF })
        // The clip starts only after the torch has gone off.
        recording()
        // tearDown and setUp run again, so a second app starts within the same test, this time
        // without a flash unit.
        tearDown()

        setUp()
        // Without a flash unit, the clip starts without any torch step.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false)
        open()
        v<View>(R.id.btn_record).performClick()
        recording()
    }

    @Test
    fun theControlsSwitchFlashModeAndDirection() {
        open()
        // The flash button turns flash_on on and switches the button's icon to flash-on.
        v<ImageButton>(R.id.btn_flash).performClick()
        assertTrue(pref.getBoolean("flash_on", false))
        assertEquals(R.drawable.ic_outline_flash_on_24px, shadowOf(v<ImageButton>(R.id.btn_flash).drawable).createdFromResId)
        swipe(R.id.record_type, 600f)
        assertEquals(false, pref.getBoolean("record_video", true))
        swipe(R.id.record_type, -2000f)
        assertEquals(true, pref.getBoolean("record_video", false))

        // Swap shows the direction options; during a clip the switch is refused with a message,
        // and the device type stays.
        v<View>(R.id.btn_swap).performClick()
        assertEquals(View.VISIBLE, v<View>(R.id.ll_swap).visibility)
        v<View>(R.id.btn_record).performClick()
        recording()
        v<View>(R.id.tv_record_backward).performClick()
        waitShown(R.string.msg_swap_failed_because_recording)
        assertEquals(DeviceType.CAMERA_NO_ENCODE, video.get().currentDeviceType())
        v<View>(R.id.btn_record).performClick()
        until { recordStatus() == ShotButton.STATUS_NORMAL }
        // The buffered device opens the front camera, then needs EGL and a hardware encoder, which the host lacks.
        runCatching { v<View>(R.id.tv_record_backward).performClick() }
        // The device type has already changed to front only, and camera 1 was opened, before the
        // failure that runCatching absorbs.
        assertEquals(DeviceType.CAMERA_FRONT_ONLY, video.get().currentDeviceType())
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
    }

    @Test
    fun detectionSettingsDriveTheDetectorsAndADetectionStartsAClip() {
        open()
        val start = app.getString(R.string.label_config_cognition_start)
        // Taps option row 0 of the start-detection item, which turns thumb detection on.
        configure(R.id.tv_config_local_open, start, 0)
        assertTrue(pref.getString("setting_config_cognition_start", "")!!.contains("thumb=true"))
        // One start icon is shown, auto record comes on, and the cognition worker now holds the
        // hellokitty detector.
        assertEquals(1, v<LinearLayout>(R.id.ll_start_icon_list).childCount)
        assertTrue(pref.getBoolean("auto_record", false))
        assertTrue(main.get().isDetecting())
        val detectors = getField<CognitionService.CognitiveThread>(cog.get(), "worker").mDetectorMap
        assertTrue(detectors.containsKey("hellokitty"))
        // A photo suspends detection until it is saved.
        swipe(R.id.record_type, 600f)
        v<View>(R.id.btn_record).performClick()
        // Waits for both the photo task and detection to resume after the photo.
        until { tasks().any { it.getString("mode") == "photo" } && main.get().isDetecting() }

        // A frame with a person, a doll and a thumb gives the thumb's event
        val frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // Puts three objects of classes 0, 1 and 2 straight into a detector's list, and setEvents
        // turns them into the thumb event.
        HelloKittyDet().apply {
            getField<MutableList<DetectedObject>>(this, "detectedList").addAll(listOf(0, 1, 2).map { DetectedObject(frame, 0, 0, 0, 0, it, "", 0.9f) })
            setEvents(app)
        }
        waitShown(R.string.msg_detected_thumb)
        // The clip that the detection starts is capped at 30000 ms, against 10000 for a clip
        // started by hand.
        assertEquals(30000, recording().maxDuration)

        // Tapping the same option again turns thumb detection off, and the detector leaves the
        // map.
        configure(R.id.tv_config_local_open, start, 0)
        assertTrue(pref.getString("setting_config_cognition_start", "")!!.contains("thumb=false"))
        until { !detectors.containsKey("hellokitty") }
    }

    @Test
    fun remoteSettingsGoIntoTheTask() {
        // One cut config, music, of type 2, with options a and b and default a.
        open(""","cutconfigs":[{"key":"music","title":"Music","type":2,"default":"a",
            "options":[{"key":"a","describe":"A"},{"key":"b","describe":"B"}]}]""")
        // Opens the remote settings without choosing an item, then checks that the options list
        // holds music's two options.
        configure(R.id.tv_config_open, null)
        assertEquals(2, v<RecyclerView>(R.id.rv_options).adapter!!.itemCount)
        // A row hidden for an unsupported item shows again when it is reused for a supported one
        val rows = ConfigAdapter(listOf(ConfigItem("x", false, "X", 0, emptyList(), null), ConfigItem("y", false, "Y", 2, emptyList(), null)), View.OnClickListener {})
        // One row is bound first to the type 0 item, which hides it, and then to the type 2 item,
        // which must show it again at wrap_content width.
        val row = rows.onCreateViewHolder(FrameLayout(app), 0).apply { rows.onBindViewHolder(this, 0); rows.onBindViewHolder(this, 1) }.itemView
        assertEquals(View.VISIBLE to ViewGroup.LayoutParams.WRAP_CONTENT, row.visibility to row.layoutParams.width)
        swipe(R.id.record_type, 600f)
        v<View>(R.id.btn_record).performClick()
        until { tasks().isNotEmpty() }
        // The photo's task carries the default of each config, here a for music.
        assertEquals("a", tasks()[0].getJSONObject("cutconfigs").getJSONObject("music").getString("key"))
    }

    @Test
    fun aMulticamActivityShowsAndStoresTheCameraPosition() {
        val label = { n: Int -> app.getString(R.string.label_cam_str, n) }
        // The buffered device of MULTICAM needs EGL and a hardware encoder: entered without the camera.
        val placeAtPosition1 = { id: String -> TestHost.post("/activity/add_camera_setting", """{"activity_id":"$id","position":1,"deviceId":"${StatusCollector.deviceId}"}""") }
        // grant is false, so the camera stays closed for the multicam activity.
        open(""","type":"multicam"""", grant = false)
        val id = ActivityManager.currentActivity!!.id
        // Posts position 1 for this device to the activity's camera settings on the server.
        placeAtPosition1(id)
        // Pausing and resuming makes the preview fetch the position again, which now reads 1.
        main.pause().resume()
        until { v<TextView>(R.id.tv_cam_num).text == label(1) }
        assertEquals(View.VISIBLE, v<View>(R.id.tv_cam_num).visibility)
        v<View>(R.id.tv_cam_num).performClick()
        // Choosing row 2 of the list sets position 2, which the server stores for the first
        // camera.
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, 2, 2)
        until { v<TextView>(R.id.tv_cam_num).text == label(2) }
        val cams = TestHost.getObject("/activity/camera_setting?activity_id=$id").getJSONObject("result").getJSONArray("cameras")
        assertEquals(2, cams.getJSONObject(0).getInt("position"))
    }

    @Test
    fun framesLeftFromEarlierRunsAreUploaded() {
        // A detected frame left in the root folder from an earlier run, before the app starts.
        File(FileUtil.rootPath, "detected/1_Cup/20260101/type_car/1.jpg").apply { parentFile.mkdirs(); writeText("jpg") }
        open()
        // The frame is uploaded to the mome-detected bucket, keyed by its path below the root.
        until { stored("mome-detected") == listOf("detected/1_Cup/20260101/type_car/1.jpg") }
    }
}
