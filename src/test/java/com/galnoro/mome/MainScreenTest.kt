/*
 * Drives MainActivity under Robolectric against the HTTP endpoints that TestHost serves. Users are
 * registered and logged in, and activities are created, through direct requests. Then the screen
 * is launched and its views are clicked. The tests cover starting with and without a login,
 * choosing and creating activities, joining by code, showing the owner's code, sharing, the video
 * page, changing the password, version updates, logging out, and the drawer with the back key. Two
 * shadows give SurfaceView a surface and let download requests write to a public folder. setUp
 * resets TestHost and prepares the phone. tearDown closes every screen the test launched before
 * the process ends.
 */
package com.galnoro.mome

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.FileProvider
import android.support.v4.view.GravityCompat
import android.view.*
import android.webkit.WebView
import android.widget.*
import com.galnoro.model.Activity
import com.galnoro.model.ActivityManager
import com.galnoro.mome.ui.ShareDialog
import com.galnoro.mome.ui.main.*
import com.galnoro.mome.ui.newlogin.*
import com.lzy.imagepicker.ui.ImageGridActivity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import kotlinx.android.synthetic.main.activity_main.*
import net.glxn.qrgen.android.QRCode
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

/** A phone's SurfaceView: its holder has a surface. */
@Implements(SurfaceView::class)
class HostSurfaceView : ShadowSurfaceView() {
    /**
     * There is one holder per shadow, and its surface is made once from a SurfaceTexture, so every
     * call returns the same surface.
     */
    private val holder = object : FakeSurfaceHolder() {
        private val surface = Surface(SurfaceTexture(0))
        override fun getSurface() = surface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}

/** A phone's download request for this app (targetSdk 28, legacy storage): any public folder. */
@Implements(DownloadManager.Request::class)
class LegacyStorageRequest : ShadowDownloadManager.ShadowRequest() {
    @field:RealObject
    private lateinit var request: DownloadManager.Request

    @Implementation
    override fun setDestinationInExternalPublicDir(dirType: String, subPath: String): DownloadManager.Request {
        // Resolves the public folder for dirType, creating it if needed, and places the download
        // at subPath under it.
        setDestinationFromBase(Environment.getExternalStoragePublicDirectory(dirType).apply { mkdirs() }, subPath)
        return request
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostSurfaceView::class, LegacyStorageRequest::class])
class MainScreenTest {
    /**
     * A getter rather than a stored value, so each use reads the application object of the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MoMeApplication
    private lateinit var main: MainActivity
    /**
     * Every launched controller is kept here so that tearDown can close them all.
     */
    private val opened = ArrayList<ActivityController<MainActivity>>()
    /**
     * The share page address; the tests append an activity id to it and compare it with what the
     * app shares, shows and loads.
     */
    private val page = "https://ui.vendor.example/SharePage/#/homepage?activity_id="

    @Before
    fun setUp() {
        TestHost.reset()
        TestHost.phone(app)
    }

    /** The screens close as the process ends, so the services' threads end with the test. */
    @After
    fun tearDown() {
        // runCatching lets the remaining screens close when one of them is already destroyed or
        // fails to stop.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        // Removes the robolectric.bindRealServices system property so that it does not carry over
        // to the next test.
        System.clearProperty("robolectric.bindRealServices")
        TestHost.endProcess()
    }

    /**
     * Registers the phone and password through /_stub/user, then logs in through /login and
     * returns the access token from the response.
     */
    private fun user(phone: String, pw: String = "pw"): String {
        TestHost.post("/_stub/user", """{"phone":"$phone","passwd":"$pw"}""")
        return JSONObject(TestHost.post("/login", """{"phone":"$phone","passwd":"$pw"}""")).getString("access_token")
    }

    /** Logged in as the login screen leaves it. */
    private fun login(phone: String) = user(phone).also {
        // commit writes the preferences at once, so the screen started next already sees the login
        // status and phone.
        app.access_token = it
        app.pref!!.edit().putBoolean("loginstatus", true).putString("loginPhoneNumber", phone).commit()
    }

    /**
     * Creates an activity owned by the token's user and returns the new activity_id from the
     * response.
     */
    private fun create(token: String, name: String) =
            JSONObject(TestHost.call("POST", "/activity", """{"activity_name":"$name","mark":"m"}""", token)).getString("activity_id")

    private fun current(id: String, partner: Boolean = false) {
        // Makes the activity with this id current, with the id itself as its only site; partner
        // marks it as joined rather than owned.
        ActivityManager.currentActivity = Activity(id, "Cup", arrayListOf(id), "", "m", partner)
    }

    private fun start() {
        // Launches with the launcher intent, as a tap on the icon would, and records the
        // controller for tearDown.
        main = TestHost.launch(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).also { opened.add(it) }.get()
        // A screen that finishes at once, for example to send the user to login, never loads its
        // list, so only a screen that stays waits for the progress bar to hide.
        if (!main.isFinishing) await { pb().visibility == View.GONE }
    }

    /** Waits for [cond] while time passes on the main looper and, with [draw], frames are drawn. */
    private fun await(draw: Boolean = false, cond: () -> Boolean) = assertTrue(TestHost.waitFor {
        // Each try moves the main looper on by 50 ms, so posted work and timers get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Draws the window into an off-screen bitmap of its size, so that work driven by drawing,
        // such as the drawer sliding, goes on.
        if (draw) main.window.decorView.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) }
        cond()
    })

    /**
     * The current screen is taken to be the last visible fragment.
     */
    private fun screen(): Fragment = main.supportFragmentManager.fragments.last { it.isVisible }
    private fun <T : View> v(id: Int): T = screen().view!!.findViewById(id)
    private fun pb() = v<View>(R.id.pb_fetch_list)
    private fun spinner() = v<Spinner>(R.id.spn_select_activity)
    /**
     * Idles the main looper after the click, so work posted by the click has run before the next
     * check.
     */
    private fun click(view: View) { view.performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun back() { main.onBackPressed(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * An Int is taken as a string resource and looked up, while any other value is compared as it
     * is with every text on the window.
     */
    private fun shows(t: Any) = TestHost.texts(main.window.decorView).contains(if (t is Int) main.getString(t) else t)
    /**
     * Drains the queue of started activities, naming each by its class, or by its action when it
     * has no component; draining also empties it for the next check.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className ?: it.action }.toList()

    @Test
    fun startShowsLoginOrTheUsersActivities() {
        start()
        // Without a login, only the password login screen is started.
        assertEquals(listOf(LoginByPhonePwdActivity::class.java.name), started())
        // Only the login screen: the rest of the main screen's start (socket, services, list) did not run.
        assertNull(main.findViewById<View>(R.id.drawer_layout))
        // With login_by set to phone code, the code login screen opens instead.
        MainActivity.login_by = MainActivity.LOGIN_BY_PHONE_CODE
        start()
        assertEquals(NewLoginActivity::class.java.name, started().first())

        val token = login("13800000001")
        create(token, "Cup")
        current(create(token, "Final"))
        start()
        // Both of the user's activities are listed in the order they were created, and the current
        // one, Final, is selected at position 1.
        assertEquals(listOf("Cup", "Final"), (0 until spinner().count).map { spinner().getItemAtPosition(it).toString() })
        assertEquals(1, spinner().selectedItemPosition)
    }

    @Test
    fun chooseOpensThePreviewNothingOpensCreateA401LogsOut() {
        val token = login("13800000002")
        start()
        // With no activities, the enter button leads to the create screen.
        click(v(R.id.btn_enter))
        assertTrue(screen() is ActivityCreateFragment)

        val id = create(token, "Cup")
        // Gives the activity a source with provider oss and host h1 and one cut config, all of
        // which entering has to load.
        TestHost.post("/_stub/activity/$id", """{"settings":{"src":{"provider":"oss","url":"h1"}},"cutconfigs":[{"key":"k","title":"K","type":0,"default":true}]}""")
        start()
        click(v(R.id.btn_enter))
        await { screen() is PreviewFragment }
        with(ActivityManager.currentActivity!!) { assertEquals(listOf(id, "oss", "h1"), listOf(this.id, provider, host)) }
        assertEquals(listOf("k"), ConfigManager.items().map { it.key })
        // Once an activity is chosen, the share entry in the menu is shown.
        assertEquals(View.VISIBLE, main.layout_share_activity.visibility)

        // Empties the started queue, so the check below sees only what the next start opens.
        started()
        // The server rejects this token, so the start gets a 401, clears the token and opens the
        // password login.
        app.access_token = "stale"
        start()
        assertEquals(LoginByPhonePwdActivity::class.java.name, started().last())
        assertEquals("", app.access_token)
    }

    @Test
    fun createAnActivityWithABanner() {
        login("13800000003")
        start()
        // The form is checked in order: first the title and description, then the picture.
        click(v(R.id.tv_create_activity))
        click(v(R.id.btn_create_activity))
        await { shows(R.string.msg_need_title_and_description) }
        v<EditText>(R.id.et_activity_title).setText("Cup")
        v<EditText>(R.id.et_activity_description).setText("Final")
        click(v(R.id.btn_create_activity))
        await { shows(R.string.msg_need_picture) }

        click(v(R.id.uppicture))
        // The picture button starts the image picker for a result, and the picker is built from
        // that very intent.
        val pick = shadowOf(main).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ImageGridActivity::class.java, pick.intent).setup().get()
        val png = File(app.cacheDir, "b.png").apply { outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The picker's own request is answered with the PNG's file uri, and the picker's result is
        // then handed back to the main screen as the system would.
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // With the cloud out of reach the creation fails, and says so
        TestHost.retrofitOutOfReach {
            click(v(R.id.btn_create_activity))
            await { shows(R.string.msg_create_activity_failed) }
        }
        // The same tap with the cloud reachable creates the activity and returns to the list,
        // which now holds it selected at position 0.
        click(v(R.id.btn_create_activity))
        await { screen() is ActivitySelectFragment && spinner().count == 1 }
        assertEquals("Cup", ActivityManager.currentActivity!!.name)
        assertEquals(0, spinner().selectedItemPosition)
        // The banner is the first upload, stored under activity/1/.
        assertTrue(TestHost.getObject("/_stub/files").getJSONArray("uploads").getJSONObject(0).getString("name").startsWith("activity/1/"))
    }

    @Test
    fun joinByCode() {
        val owner = user("13800000004")
        // The owner fetches the partner code for the new activity straight from the server.
        val code = JSONObject(TestHost.call("GET", "/activity/partner_code/${create(owner, "Cup")}", null, owner)).getString("activity_code")
        login("13800000005")
        start()
        click(v(R.id.tv_grant_activity))
        // A code the server does not know is refused, and the server's 404 message is shown.
        v<EditText>(R.id.et_code).setText("WRONG")
        click(v(R.id.btn_grant))
        await { shows("invalid code (404)") }
        v<EditText>(R.id.et_code).setText(code)
        click(v(R.id.btn_grant))
        await { screen() is ActivitySelectFragment && spinner().count == 1 }
        await { shows("joined Cup") }
    }

    @Test
    fun authorizeShowsTheOwnersCode() {
        val id = create(login("13800000006"), "Cup")
        start()
        // Authorizing first needs a current activity, then one the user owns; a partner activity
        // is refused.
        click(main.layout_authorize_activity)
        await { shows(R.string.msg_please_choose_activity) }
        current(id, partner = true)
        click(main.layout_authorize_activity)
        await { shows(R.string.msg_activity_not_owner) }
        current(id)
        click(main.layout_authorize_activity)
        // For the owner, the screen fetches and shows the six-character partner code.
        await { v<TextView>(R.id.tv_code).text.length == 6 }
        val code = v<TextView>(R.id.tv_code).text.toString()
        click(v(R.id.iv_share_clipboard))
        // The copy button puts exactly the shown code on the clipboard.
        assertEquals(code, (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text)
        // The shown code lets another user join the activity.
        assertTrue(TestHost.call("PUT", "/activity/add_partner/$code", null, user("13800000007")).contains("joined Cup"))
    }

    @Test
    fun shareShowsTheQrCodeAndHandsToWeChat() {
        val id = create(login("13800000008"), "Cup").also { current(it) }
        start()
        click(main.layout_share_activity)
        val dialog = ShadowDialog.getLatestDialog() as ShareDialog
        // Each share as WeChat reads it, taken when sent: the SDK fills one Bundle for every request.
        val sent = listOf(R.id.share_wx, R.id.share_wxpyq).map {
            // Each tap starts an activity whose extras carry the request, and the request is read
            // back from them at once.
            click(dialog.findViewById(it))
            SendMessageToWX.Req().apply { fromBundle(shadowOf(app).nextStartedActivity.extras) }.message.mediaObject
        }
        // Sharing to a chat sends a web page and sharing to moments sends plain text; both carry
        // the page address followed by the activity id.
        assertEquals(listOf(page + id, page + id), listOf((sent[0] as WXWebpageObject).webpageUrl, (sent[1] as WXTextObject).text))
        // With checkActivities on, starting an activity that nothing resolves throws, so the next
        // WeChat share is refused.
        shadowOf(app).checkActivities(true)  // WeChat is absent: it refuses
        click(dialog.findViewById(R.id.share_wx))
        // The code option closes the dialog and opens the share screen with its QR code.
        click(dialog.findViewById(R.id.share_code))
        assertFalse(dialog.isShowing)
        val qr = (v<ImageView>(R.id.img_qrcode).drawable as BitmapDrawable).bitmap
        // The shown bitmap equals a QR code generated for the same address.
        assertTrue(QRCode.from(page + id).bitmap().sameAs(qr))
        click(v(R.id.btn_copy))
        // Copy saves the QR picture as one file in the public Pictures folder.
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list()!!.size)
        // A share screen the system recreates (from its arguments) shows the same page
        val again = Fragment.instantiate(app, ShareActivityFragment::class.java.name, ShareActivityFragment.newInstance(page + id).arguments) as ShareActivityFragment
        // The fragment is built only from newInstance's arguments and attached to a fresh
        // activity, so its views and QR code are created from those arguments.
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get().supportFragmentManager.beginTransaction().add(android.R.id.content, again).commitNow()
        assertTrue(QRCode.from(page + id).bitmap().sameAs(again.qrcode))
    }

    @Test
    fun videoManageShowsTheActivityPage() {
        current(create(login("13800000009"), "Cup"))
        start()
        click(main.layout_video_manage)
        // The video page's WebView loads the share page for the current activity.
        assertEquals(page + ActivityManager.currentActivity!!.id, shadowOf(v<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun changePassword() {
        val phone = "13800000010"
        login(phone)
        start()
        click(main.layout_change_passwd)
        // Asking for a code shows the code-sent layout, and the server records the code, which
        // /_stub/sms returns.
        click(v(R.id.tv_sendcode))
        assertEquals(View.VISIBLE, v<View>(R.id.code_sent_layout).visibility)
        assertTrue(TestHost.waitFor { TestHost.call("GET", "/_stub/sms/$phone").contains("code") })
        // A wrong code is refused with the code-error toast, and the password stays unchanged.
        v<EditText>(R.id.et_code).setText("000000")
        v<EditText>(R.id.set_passwd).setText("newpw")
        v<EditText>(R.id.confirm_set_passwd).setText("newpw")
        click(v(R.id.btn_set_passwd))
        await { ShadowToast.getTextOfLatestToast() == main.getString(R.string.hint_enter_code_error) }
        // The real code from the server is entered on the second try.
        v<EditText>(R.id.et_code).setText(TestHost.getObject("/_stub/sms/$phone").getString("code"))
        click(v(R.id.btn_set_passwd))
        await { ShadowToast.getTextOfLatestToast() == main.getString(R.string.label_change_passwd_success) }
        // After the change, the password screen closes back to the activity list.
        await { screen() is ActivitySelectFragment && pb().visibility == View.GONE }
        assertFalse(main.supportFragmentManager.fragments.any { it is PasswordSetFragment && it.isVisible })
        // The server now accepts the new password.
        assertTrue(TestHost.post("/login", """{"phone":"$phone","passwd":"newpw"}""").contains("access_token"))
        // The main screen ends while the send-code countdown runs; its next second passes quietly.
        opened.last().pause().stop().destroy()
        // One second on the looper lets the countdown's next tick run after the screen is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun versionUpdate() {
        // As on a phone, the public folders are in the external storage; FileProvider keeps its
        // roots across tests, while each test has its own storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // A release with a version above the installed one makes the start offer an update.
        TestHost.post("/_stub/version/release", """{"version":"9.9.9","apk":"UEsDBA=="}""")
        login("13800000011")
        start()
        await { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's message names the installed and the new version.
        assertEquals(main.getString(R.string.msg_update_default_info, "2.9.0124.1710", "9.9.9"), shadowOf(dialog).message)
        // The negative button is the one that starts the download.
        click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
        val dm = app.getSystemService(DownloadManager::class.java)
        // The download's id is read from the first row that DownloadManager's query returns.
        val id = dm.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndex(DownloadManager.COLUMN_ID)) }
        // Marking the request successful lets the completion handler treat the file as downloaded.
        shadowOf(shadowOf(dm).getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        // The system hands the broadcast to the receiver with the context that registered it.
        val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
        // Every receiver registered for the completion action gets the broadcast.
        shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(done.action) }.forEach { it.broadcastReceiver.onReceive(main, done) }
        val install = shadowOf(app).nextStartedActivity
        // The install intent opens the APK through the app's FileProvider content uri.
        assertEquals(listOf(Intent.ACTION_VIEW, "content://com.galnoro.mome/mome/mome.apk"), listOf(install.action, "${install.data}"))

        // With the release equal to the installed version, a manual check reports the newest
        // version.
        TestHost.post("/_stub/version/release", """{"version":"2.9.0124.1710"}""")
        click(main.layout_update_activity)
        await { shows(R.string.msg_version_newest) }
        // The development channel has its own check, which shows a new dialog with the release
        // info.
        TestHost.post("/_stub/version/dev", """{"version":"9.9.10","info":"News"}""")
        click(main.layout_update_activity_dev)
        await { ShadowDialog.getLatestDialog() != dialog }
        assertEquals("News", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.trim())
    }

    @Test
    fun logoutClearsTheTokenAndOpensLogin() {
        current(create(login("13800000012"), "Cup"))
        start()
        // Empties the started queue, so only the screens opened by logging out are checked.
        started()
        click(main.tv_exit_login)
        // Logging out clears both the token and the current activity, finishes the main screen and
        // opens only the password login.
        assertEquals(listOf("", null), listOf(app.access_token, ActivityManager.currentActivity))
        assertTrue(main.isFinishing)
        assertEquals(listOf(LoginByPhonePwdActivity::class.java.name), started())
    }

    @Test
    fun drawerAndBack() {
        current(create(login("13800000013"), "Cup"))
        start()
        click(v(R.id.btn_enter))
        await { screen() is PreviewFragment }
        // The nav button opens the drawer, and drawing frames lets it finish opening.
        click(main.iv_nav_listener)
        await(draw = true) { main.drawer_layout.isDrawerOpen(GravityCompat.START) }
        // Back first closes the open drawer.
        back()
        await(draw = true) { !main.drawer_layout.isDrawerOpen(GravityCompat.START) }
        click(main.layout_share_activity)
        click((ShadowDialog.getLatestDialog() as ShareDialog).findViewById(R.id.share_code))
        // Back from the share screen returns to the preview, back from the video page to the list,
        // and back from the list finishes the main screen.
        back()
        assertTrue(screen() is PreviewFragment)
        click(main.layout_video_manage)
        back()
        assertTrue(screen() is ActivitySelectFragment)
        back()
        assertTrue(main.isFinishing)
    }
}
