/*
 * Runs the logged-in main screen: it swaps fragments in one container, starts and binds the video
 * processing and cognition services, and turns fragment, menu and share callbacks into fragment
 * switches or service calls. When the login flag is false it only opens a login screen and
 * finishes; otherwise onCreate starts the socket service, checks the version, asks for camera,
 * audio and storage permissions, then starts and binds both services and shows activity selection.
 * Detection resumes only while the preview fragment is current and the auto_record preference is
 * true; recording, photo snapshots, leaving the preview and onPause suspend it. Preview and photo
 * actions read ActivityManager.currentActivity with !!, so a selection must come first.
 */
package com.galnoro.mome

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.galnoro.cognition.CognitionService
import com.galnoro.files.DBManager
import com.galnoro.files.FileUtil
import com.galnoro.model.Activity
import com.galnoro.model.ActivityManager
import com.galnoro.mome.record.AbstractRecorder
import com.galnoro.mome.record.EncodeRecorder
import com.galnoro.mome.record.NativeRecorder
import com.galnoro.mome.ui.ShareDialog
import com.galnoro.mome.ui.main.ActivityAuthorizationFragment
import com.galnoro.mome.ui.main.ActivityCreateFragment
import com.galnoro.mome.ui.main.ActivityGrantFragment
import com.galnoro.mome.ui.main.ActivitySelectFragment
import com.galnoro.mome.ui.main.PasswordSetFragment
import com.galnoro.mome.ui.main.PreviewFragment
import com.galnoro.mome.ui.main.ShareActivityFragment
import com.galnoro.mome.ui.main.WebVideoManageFragment
import com.galnoro.mome.ui.newlogin.LoginByPhonePwdActivity
import com.galnoro.mome.ui.newlogin.NewAgreementActivity
import com.galnoro.mome.ui.newlogin.NewLoginActivity
import com.galnoro.mome.util.Preference
import com.galnoro.mome.util.WxShareAndLoginUtils
import com.galnoro.net.GalnoroService.SocketService
import com.galnoro.net.UploadEventReceiver
import com.galnoro.video.EncodeController
import com.galnoro.video.VideoProcessService

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File

/**
 * Every callback interface listed here is answered by this activity, which is how fragments, the
 * version check, the drawer items and the share dialog reach the services and the fragment
 * container.
 */
class MainActivity : AppCompatActivity(),
    ActivitySelectFragment.OnActivitySelected,
    VersionUtil.OnCheckVersion,
    PreviewFragment.OnPreviewListener,
    ActivityCreateFragment.OnCreateActivity,
    ActivityGrantFragment.OnActivityGrant,
    PasswordSetFragment.OnPasswordSet,
    View.OnClickListener,
    ShareDialog.ShareListener {

    companion object {
        private val TAG = MainActivity::class.java.simpleName
        /**
         * Kept in the companion, so it is shared by all instances; only the update menu item sets
         * it, and it decides whether the "newest" and "not found" snackbars appear.
         */
        private var isManualCheck = false

        /**
         * Matched in onRequestPermissionsResult to retry enableVideoService.
         */
        private const val REQUEST_CODE_PERMISSIONS = 101

        const val REQUEST_LOGIN = 1;
        /**
         * These values of login_by pick which login screen logout opens.
         */
        const val LOGIN_BY_PHONE_CODE = 1
        const val LOGIN_BY_PHONE_PASSWORD = 2

        /**
         * Persisted preference defaulting to LOGIN_BY_PHONE_PASSWORD; logout opens
         * LoginByPhonePwdActivity when it equals that value, NewLoginActivity for anything else.
         */
        var login_by by Preference("login_by", LOGIN_BY_PHONE_PASSWORD)
    }

    /**
     * Persisted login flag, read in onCreate and onResume; logout writes false.
     */
    private var isLogin by Preference("loginstatus", false)

    /**
     * The one PreviewFragment instance, created in onCreate and reused each time the preview is
     * shown, so the recorder, cognition and upload callbacks update the same fragment.
     */
    private var curPreviewFrag: PreviewFragment? = null

    private lateinit var currFragment: Fragment

    private lateinit var shareDialog: ShareDialog

    /**
     * Surface handed over by onPreviewAttached; kept so a video service that connects later can
     * still attach to it.
     */
    private var mPreview: SurfaceView? = null
    var mVideoService: VideoProcessService? = null
    var mCognitionService: CognitionService? = null

    private val mVideoServiceConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            mVideoService = (binder as VideoProcessService.VideoServiceBinder).service
            // Drops frames older than 24 hours: 86400 * 1000 = 86,400,000 ms subtracted from the
            // current time.
            mVideoService?.clearFrames(System.currentTimeMillis() - 86400 * 1000) {}
            // Covers the case where the preview surface arrived before the service connected;
            // onPreviewAttached covers the reverse order.
            if (mPreview != null && mVideoService != null)
                mVideoService!!.attach(mPreview!!)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Nulling the field turns every later ?. call on the service into a no-op.
            mVideoService = null
        }
    }
    private val mCognitionServiceConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            mCognitionService = (binder as CognitionService.CognitionServiceBinder).service
            // Brings the preview's detection indicator in line with the service state as soon as
            // it connects.
            curPreviewFrag?.setDetectionStatus(mCognitionService!!.isDetecting())
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mCognitionService = null
        }
    }

    /**
     * Detection is suspended while recording. After stop or cancel it resumes only under
     * resumeCongitionIfPossible's conditions, and the preview shows whether it did.
     */
    private val mOnRecordListener = object : AbstractRecorder.OnRecordListener {
        override fun onStart() {
            curPreviewFrag?.setDetectionStatus(false)
            curPreviewFrag?.setRecordStatus(true)
            // Detection is paused for the whole recording so the recorder has the camera output to
            // itself until onStop or onCancel.
            mCognitionService?.suspend()
        }

        override fun onStop(isSucceed: Boolean) {
            if (!isSucceed) {
                Snackbar.make(findViewById(R.id.drawer_layout), R.string.msg_record_failed, Snackbar.LENGTH_SHORT).show()
            }

            // Resumes first so that isDetecting() inside the posted block reports the state after
            // resuming; the block goes through runOnUiThread so the fragment is touched on the UI
            // thread whichever thread reports the stop.
            resumeCongitionIfPossible()
            runOnUiThread(object : Runnable {
                override fun run() {
                    curPreviewFrag?.setDetectionStatus(isDetecting())
                    curPreviewFrag?.setRecordStatus(false)
                }
            })
        }

        override fun onCancel() {
            // Same sequence as a finished recording, without the failure snackbar.
            resumeCongitionIfPossible()
            runOnUiThread(object : Runnable {
                override fun run() {
                    curPreviewFrag?.setDetectionStatus(isDetecting())
                    curPreviewFrag?.setRecordStatus(false)
                }
            })
        }
    }

    private val mOnContRecordListener = object : AbstractRecorder.OnRecordListener {
        override fun onStart() {
            curPreviewFrag!!.setRecordStatus(true)
        }

        override fun onStop(isSucceed: Boolean) {
            curPreviewFrag!!.setRecordStatus(false)
        }

        override fun onCancel() {
            curPreviewFrag!!.setRecordStatus(false)
        }
    }


    /**
     * Either volume key starts a manual recording (isAuto false) and consumes the event; back is
     * only logged and then handled by super, which leads to onBackPressed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP -> {
                onRecord(false)
                return true
            }
            KeyEvent.KEYCODE_BACK -> {
                Log.i("MainActivity", "onKeyDown KEYCODE_BACK")
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Returns at once when already bound. If any of the three permissions is denied it requests
     * all three and returns; onRequestPermissionsResult calls back here once all are granted.
     */
    private fun enableVideoService() {
        if (mVideoService != null)
            return
        if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ||
            checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED ||
            checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            val array = arrayOf(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CAMERA)
            for (per in array) {
                if (checkSelfPermission(per) != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(array, REQUEST_CODE_PERMISSIONS)
            }
        }
        if (!hasRequiredPermission())
            return
        // Starting the services before binding keeps them running on their own terms, not only
        // while bound; both are stopped in onDestroy.
        VideoProcessService.startService(this, 1)
        CognitionService.startService(this)
        bindService(Intent(this, VideoProcessService::class.java), mVideoServiceConn, Context.BIND_AUTO_CREATE)
        bindService(Intent(this, CognitionService::class.java), mCognitionServiceConn, Context.BIND_AUTO_CREATE)

    }

    /**
     * True only when none of camera, audio or external storage write is denied.
     */
    private fun hasRequiredPermission(): Boolean {
        return !(checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ||
            checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED ||
            checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_CODE_PERMISSIONS -> {
                // Partial grants do nothing; the services stay off until a later grant.
                if (hasRequiredPermission())
                    enableVideoService()
            }
        }
    }

    /**
     * Logged out, only the login screen opens: logout() finishes this activity and onCreate returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!isLogin) {
            logout()
            return
        }

        Log.i("LoginActivity", "Prepare SocketService init")
        // The socket service is set up with this device's id before any other setup; onDestroy
        // calls SocketService.exit().
        SocketService.init(MoMeApplication.instance.getDeviceId(this))

        exitReceiver = ExitReceiver()
        // Registered only on the logged-in path, which is why onDestroy checks for null before
        // unregistering.
        registerReceiver(exitReceiver, IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))


        VersionUtil.checkVersion(this)

        // Called before the layout exists; binding completes asynchronously, and the preview is
        // attached by whichever of onServiceConnected or onPreviewAttached runs second.
        enableVideoService()
        setContentView(R.layout.activity_main)
        shareDialog = ShareDialog(this)
        shareDialog.listener = this

        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, findViewById(R.id.toolbar),
            R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations; with the
        // toolbar hidden, the drawer opens from iv_nav_listener.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar).visibility = View.GONE

        // Only this first fragment goes on the back stack; later switches through showFragment
        // hide and show without back stack entries.
        currFragment = ActivitySelectFragment.newInstance()
        // Created here but not added; showFragment adds it the first time the preview is shown.
        curPreviewFrag = PreviewFragment()
        supportFragmentManager.beginTransaction().add(R.id.container, currFragment).apply {
            addToBackStack(currFragment::class.java.name)
            commit()
        }

        // Hidden until showFragment makes the preview current.
        iv_nav_listener.visibility=View.GONE
        ActivityManager.loadActivity()

        layout_edit_activity.visibility=View.INVISIBLE
        layout_edit_activity.setOnClickListener(this)
        layout_change_activity.setOnClickListener(this)
        layout_change_passwd.setOnClickListener(this)
        layout_share_activity.setOnClickListener(this)
        layout_authorize_activity.setOnClickListener(this)
        layout_video_manage.setOnClickListener(this)
        layout_privacy.setOnClickListener(this)
        layout_update_activity.setOnClickListener(this)
        layout_update_activity_dev.setOnClickListener(this)
        tv_exit_login.setOnClickListener(this)
        iv_nav_listener.setOnClickListener(this)

        layout_edit_activity.findViewById<TextView>(R.id.tv_title).setText(R.string.nav_edit_activity)
        layout_change_activity.findViewById<TextView>(R.id.tv_title).setText(R.string.nav_change_activity)
        layout_change_passwd.findViewById<TextView>(R.id.tv_title).setText(R.string.nav_change_password)
        layout_share_activity.findViewById<TextView>(R.id.tv_title).setText(R.string.nav_share_activity)
        layout_authorize_activity.findViewById<TextView>(R.id.tv_title).setText(R.string.nav_authorize_activity)
        layout_video_manage.findViewById<TextView>(R.id.tv_title).setText(R.string.nav_video_manage)
        layout_privacy.findViewById<TextView>(R.id.tv_title).setText(R.string.nav_privacy)
        layout_update_activity.findViewById<TextView>(R.id.tv_title).setText(R.string.nav_version_update)
        layout_update_activity_dev.findViewById<TextView>(R.id.tv_title).setText(R.string.nav_version_update_dev)

        layout_update_activity.findViewById<TextView>(R.id.tv_subtitle).setText("2.9.0124.1710")
        layout_update_activity_dev.findViewById<TextView>(R.id.tv_subtitle).setText("2.9.0124.1710")


        // Registered last; onDestroy unregisters it when it is non-null.
        registerUploadReceiver(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including the first.
        TaskManager.resume()

        tv_exit_login.setText(if (!isLogin) "登录" else getResources().getString(R.string.btn_logout))

        // Pairs with the suspend in onPause; it does nothing unless the preview is current and
        // auto_record is true.
        resumeCongitionIfPossible()

    }

    /**
     * Hides the current fragment and adds or shows the target; fragments are never removed, only
     * hidden. The preview branch runs even when the target is already current, so showing the
     * preview again re-applies type and camera mode.
     */
    private fun showFragment(fragment: Fragment) {
        if (currFragment != fragment) {
            val transaction = supportFragmentManager.beginTransaction()
            if (!fragment.isAdded) {
                transaction.hide(currFragment).add(R.id.container, fragment).commit()
            } else {
                transaction.hide(currFragment).show(fragment).commit()
            }
            currFragment = fragment
        }
        if (currFragment is PreviewFragment) {
            resumeCongitionIfPossible()

            (currFragment as PreviewFragment).setType(ActivityManager.currentActivity!!.type)

            // MULTICAM activities get CAMERA_FRONT_ONLY and every other type gets
            // CAMERA_NO_ENCODE; for example a MULTICAM activity makes isRecordBackward() true, so
            // onRecord picks EncodeRecorder.
            if (ActivityManager.currentActivity!!.type == Activity.Types.MULTICAM) {
                mVideoService?.resetDevice(
                    mPreview,
                    EncodeController.DeviceType.CAMERA_FRONT_ONLY)
            } else {
                mVideoService?.resetDevice(
                    mPreview,
                    EncodeController.DeviceType.CAMERA_NO_ENCODE)
            }

            iv_nav_listener.visibility=View.VISIBLE
        } else {
            // Any non-preview screen pauses detection and hides the drawer button.
            mCognitionService?.suspend()
            iv_nav_listener.visibility=View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Not registered when onCreate returned at a logged-out start.
        mUploadEventReceiver?.let { unregisterReceiver(it) }
        exitReceiver?.let { unregisterReceiver(it) }
        // Outside the try: an unbind there may throw and skip what follows.
        SocketService.exit()
        // Exceptions from unbinding or stopping are only logged, so a failure here never escapes
        // onDestroy.
        try {
            unbindService(mCognitionServiceConn)
            CognitionService.stopService(this)
            unbindService(mVideoServiceConn)
            VideoProcessService.stopService(this)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    override fun onBackPressed() {
        // An open drawer is closed first; nothing else happens on that press.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            // Selection finishes the activity, sharing returns to the preview, and any other
            // screen goes to a new selection fragment with the share item hidden until the next
            // selection.
            if (currFragment is ActivitySelectFragment) {
                finish()
            } else if (currFragment is ShareActivityFragment){
                showFragment(curPreviewFrag!!)
            }else {
                showFragment(ActivitySelectFragment.newInstance())
                layout_share_activity.visibility=View.GONE
            }
        }
    }

    override fun onClick(v: View?) {
        // Every item closes the drawer before its action runs.
        drawer_layout.closeDrawer(GravityCompat.START)
        when (v?.id) {
            R.id.layout_change_passwd -> {
                showFragment(PasswordSetFragment.newInstance())
            }
            R.id.layout_edit_activity -> {
                showFragment(ActivityCreateFragment.newInstance())
            }
            R.id.layout_change_activity -> {
                showFragment(ActivitySelectFragment.newInstance())
            }
            R.id.layout_share_activity -> {
                shareDialog.show()
            }
            R.id.layout_authorize_activity -> {
                // Only an activity this user owns (isPartner false) opens authorization; a partner
                // gets a snackbar, and with no current activity the elvis branch shows the
                // choose-activity snackbar.
                ActivityManager.currentActivity?.let {
                    if (!it.isPartner) {
                        showFragment(ActivityAuthorizationFragment.newInstance(it.id, it.name))
                    } else {
                        Snackbar.make(drawer_layout, R.string.msg_activity_not_owner, Snackbar.LENGTH_LONG).show()
                    }
                } ?: Snackbar.make(drawer_layout, R.string.msg_please_choose_activity, Snackbar.LENGTH_LONG).show()
            }


            R.id.layout_update_activity -> {
                // Makes the "newest" and "failed" results visible as snackbars for this check.
                isManualCheck = true
                VersionUtil.checkVersion(this)
            }
            R.id.layout_update_activity_dev -> {
                // Passes true to VersionUtil.checkVersion without setting isManualCheck.
                VersionUtil.checkVersion(this, true)
            }
            R.id.layout_privacy-> {
                val intent = Intent()
                intent.setClass(
                    this@MainActivity,
                    NewAgreementActivity::class.java
                )
                startActivity(intent)
            }
            R.id.layout_video_manage-> {
                // With no current activity the id is interpolated as the text "null".
                showFragment(WebVideoManageFragment
                    .newInstance("https://ui.vendor.example/SharePage/#/homepage?activity_id=${ActivityManager.currentActivity?.id}"))
            }
            R.id.tv_exit_login -> {
                logout()
            }

            R.id.iv_nav_listener->{
                drawer_layout.openDrawer(nav_view)
            }
        }
    }

    override fun codeShareListener() {
        // The dialog is dismissed before switching, and back from the share fragment returns to
        // the preview.
        if (shareDialog.isShowing) {
            shareDialog.dismiss()
        }
        showFragment(ShareActivityFragment.newInstance("https://ui.vendor.example/SharePage/#/homepage?activity_id=${ActivityManager.currentActivity?.id}"))
    }

    /**
     * A null current activity makes name and mark the text "null" through toString().
     */
    override fun wxShareListener() {
        //微信好友链接分享
        WxShareAndLoginUtils.WxLinkShare(this,
            "https://ui.vendor.example/SharePage/#/homepage?activity_id=${ActivityManager.currentActivity?.id}"// 活动链接
            ,(ActivityManager.currentActivity?.name).toString()// 活动Name
            ,(ActivityManager.currentActivity?.mark).toString()// 活动mark
            , WxShareAndLoginUtils.WECHAT_FRIEND)
    }

    override fun wxPyqShareListener() {
        //微信朋友圈文字分享
        WxShareAndLoginUtils.WxTextShare(this, "https://ui.vendor.example/SharePage/#/homepage?activity_id=${ActivityManager.currentActivity?.id}", WxShareAndLoginUtils.WECHAT_MOMENT);
    }

    /**
     * Stores the new activity, then goes back; from the create screen that lands on a fresh
     * selection fragment.
     */
    override fun onCreateActivity(activity: Activity?) {
        ActivityManager.currentActivity = activity
        onBackPressed()
    }

    override fun onSelected(activity: Activity) {
        ActivityManager.currentActivity = activity
        layout_share_activity.visibility=View.VISIBLE
        // Throws when the preview fragment has not been created yet.
        showFragment(curPreviewFrag ?: throw NullPointerException())
    }

    override fun onNoSelection() {
        showFragment(ActivityCreateFragment.newInstance())
    }

    override fun onUseCode() {
        showFragment(ActivityGrantFragment.newInstance())
    }

    override fun unauthorized() {
        logout()
    }

    override fun onGrant() {
        showFragment(ActivitySelectFragment.newInstance())
    }

    override fun versionChecked(ver: String, url: String, info: String?) {

        // The default message fills the template with the running version and the offered one when
        // info is null or blank; otherwise the server text is shown as is.
        if (VersionUtil.isNewVersion(ver)) {
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle(R.string.msg_new_version_found)
            dialog.setMessage(
                if (info.isNullOrBlank()) String.format(
                    resources.getString(R.string.msg_update_default_info),
                    "2.9.0124.1710",
                    ver)
                else
                    info)
            // The positive button carries the cancel label and only dismisses; the negative one
            // carries the confirm label and starts the download.
            dialog.setPositiveButton(R.string.msg_update_cancel) {
                dialog, _ ->
                dialog.dismiss()
            }
            dialog.setNegativeButton(R.string.msg_update_confirm) {
                dialog: DialogInterface, _ ->
                VersionUtil.doDownloadLatestApk(this, url)
                Snackbar.make(drawer_layout, R.string.msg_update_downloading, Snackbar.LENGTH_LONG).show()
                dialog.dismiss()
            }
            dialog.show()
        } else {
            // Automatic checks at startup stay silent when already up to date.
            if (isManualCheck)
                Snackbar.make(drawer_layout, R.string.msg_version_newest, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun versionCheckFailed(msg: String) {
        if (isManualCheck)
            Snackbar.make(drawer_layout, R.string.msg_version_not_found, Snackbar.LENGTH_LONG).show()
    }

    override fun onPause() {
        super.onPause()
        // Always suspends; onResume decides whether to resume.
        mCognitionService?.suspend()
    }

    override fun onPreviewAttached(sv: SurfaceView) {
        // Remembered even when the service is not yet bound, so onServiceConnected can attach it.
        mVideoService?.attach(sv)
        mPreview = sv
    }

    override fun onPreviewDetached(sv: SurfaceView) {
        // Cleared first so a reconnecting service does not attach a surface that is going away.
        mPreview = null
        mVideoService?.detach(sv)
    }

    /**
     * Needs a current activity with at least one site id; first() throws on an empty list. With
     * site 7 and timestamp 1234 the file is DCIM/MoMe/7_1234_0_<currentDeviceId>.jpg.
     */
    override fun onTakePhoto(isAuto: Boolean) {
        val timestamp = System.currentTimeMillis()
        // The task type records whether the photo came from a detection event or from the user.
        val taskType = if (isAuto) "handshake_event" else "manual"
        val activityId = ActivityManager.currentActivity!!.id
        val site = ActivityManager.currentActivity!!.siteIDs!!.first()
        val tag = "${site}_$timestamp"
        val path = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MoMe")
        // Creates DCIM/MoMe on first use; an existing directory is left as it is.
        path.mkdirs()

        val photo = File(path, "${tag}_0_${MoMeApplication.instance.currentDeviceId}.jpg")


        // The task record is created first; in its callback detection is suspended until the photo
        // is saved. Inside the snapshot lambda, it is the create callback's argument, so the saved
        // photo marks that task ready.
        DBManager.GoalTask.create(photo.absolutePath, activityId, site, tag, timestamp, taskType, "photo") {
            mCognitionService?.suspend()

            // The snapshot size is fixed at 1080 by 1920 whatever the preview size.
            mVideoService?.snapshot(1080, 1920) {
                bmp -> FileUtil.saveBitmap(bmp, photo.absolutePath)
                resumeCongitionIfPossible()
                TaskManager.taskReady(it)
            }
        }
    }

    /**
     * Chooses the recorder from the camera mode: EncodeRecorder while the device is not
     * CAMERA_NO_ENCODE, NativeRecorder otherwise; both report through mOnRecordListener.
     */
    override fun onRecord(isAuto: Boolean) {
        (if (isRecordBackward()) EncodeRecorder.instance(mOnRecordListener) else NativeRecorder.instance(
            mOnRecordListener)).record(mVideoService, isAuto)
    }

    override fun onCognitionChange(types: HashMap<String, Boolean>) {
        // Any enabled type resumes under the usual conditions; an all-false or empty map suspends.
        if (types.any { e -> e.value }) {
            resumeCongitionIfPossible()
        } else {
            mCognitionService?.suspend()
        }

        mCognitionService?.let {
            // Unknown keys map to TYPE_NONE, and several of them collapse into one entry where the
            // last value wins; {"car": true, "foo": false} becomes {TYPE_CAR: true, TYPE_NONE:
            // false}.
            it.setModule(types.mapKeys {
                when (it.key) {
                    "car" -> CognitionService.Classes.TYPE_CAR
                    "wave" -> CognitionService.Classes.TYPE_WAVE
                    "handshake" -> CognitionService.Classes.TYPE_HANDSHAKE
                    "thumb" -> CognitionService.Classes.TYPE_THUMB
                    "basketball" -> CognitionService.Classes.TYPE_BASKETBALL
                    else -> CognitionService.Classes.TYPE_NONE
                }
            })
        }
        // Posted to the UI thread so the indicator shows the state after suspend or resume.
        runOnUiThread(object : Runnable {
            override fun run() {
                curPreviewFrag?.setDetectionStatus(mCognitionService?.isDetecting() ?: false)
            }
        })
    }

    override fun onRecordModeChange(isBackward: Boolean) {
        val type = if (isBackward)
            EncodeController.DeviceType.CAMERA_FRONT_ONLY
        else
            EncodeController.DeviceType.CAMERA_NO_ENCODE
        // Needs an attached preview surface; mPreview!! throws otherwise.
        mVideoService?.resetDevice(mPreview!!, type)
    }

    private fun logout() {
        // Clears the current activity, access token and login flag before opening a login screen,
        // so the next start of this activity takes the logged-out path.
        ActivityManager.currentActivity = null
        MoMeApplication.instance.access_token = ""
        isLogin = false
        val intent = Intent()
        if (login_by == LOGIN_BY_PHONE_PASSWORD)
            intent.setClass(this, LoginByPhonePwdActivity::class.java)
        else
            intent.setClass(this, NewLoginActivity::class.java)

        startActivity(intent)
        finish()
    }

    fun isRecordBackward(): Boolean {
        // Also true while the video service is unbound, since null differs from CAMERA_NO_ENCODE;
        // onRecord then picks EncodeRecorder.
        return mVideoService?.currentDeviceType() != EncodeController.DeviceType.CAMERA_NO_ENCODE
    }

    fun isDetecting(): Boolean {
        // False while the cognition service is unbound.
        return mCognitionService?.isDetecting() ?: false
    }

    /**
     * Both receivers stay null when onCreate ends on the logged-out path.
     */
    private var mUploadEventReceiver: UploadEventReceiver? = null
    private var exitReceiver: ExitReceiver? = null
    private fun registerUploadReceiver(context: Context) {
        mUploadEventReceiver = object : UploadEventReceiver() {
            override fun onStart(type: String) {
                curPreviewFrag?.setUploadingStatus(true)
            }

            // Progress is ignored; only start and end change the uploading indicator.
            override fun onProgress(type: String, file: String, current: Long, total: Long) {

            }

            override fun onSuccess(type: String, bucket: String) {
                // Success and failure hand the bucket to TaskManager and clear the indicator.
                TaskManager.fileUploaded(bucket)
                curPreviewFrag?.setUploadingStatus(false)
            }

            override fun onFailed(type: String, bucket: String, message: String) {
                TaskManager.fileFailed(bucket)
                curPreviewFrag?.setUploadingStatus(false)
            }
        }
        UploadEventReceiver.register(context, mUploadEventReceiver!!)
    }

    fun resumeCongitionIfPossible() {
        // Read from preferences on every call, so a changed setting applies at the next check;
        // when the conditions fail, detection is left as it is, not suspended.
        var isAutoRecord by Preference("auto_record", false)
        if (currFragment is PreviewFragment && isAutoRecord) {
            mCognitionService?.resume()
        }
    }
}
