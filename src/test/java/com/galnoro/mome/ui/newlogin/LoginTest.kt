/*
 * Drives the login screens under Robolectric against the stub server, which every test resets
 * before it starts and whose device status timer is stopped after it ends. Each test types into
 * fields and clicks views, then pumps the main looper until a toast, a shown text or a started
 * activity appears. To check what the app sent, or how it handles an answer with no body or with a
 * body that is not JSON, a setting is pointed for one click at an AnswerOnce socket. Stub
 * endpoints under /_stub/ seed users and report the SMS code held for a phone.
 */
package com.galnoro.mome.ui.newlogin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.galnoro.mome.MainActivity
import com.galnoro.mome.MoMeApplication
import com.galnoro.mome.R
import com.galnoro.mome.TestHost
import com.galnoro.mome.newimpl.IAccountLoginModel
import com.galnoro.mome.newimpl.ICodeLoginModel
import com.galnoro.mome.newmodel.AccountLoginModel
import com.galnoro.mome.newmodel.CodeLoginModel
import com.galnoro.mome.ui.login.LoginAccountFragment
import com.galnoro.mome.util.Preference
import com.galnoro.mome.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient

/**
 * Robolectric runs the activities, toasts and main looper inside the JVM, so clicks and posted
 * callbacks run only when a test idles the looper.
 */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @After
    fun endProcess() = TestHost.endProcess()

    /**
     * A getter, so each access reads the current test's application; the cast gives access to
     * access_token.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MoMeApplication
    /**
     * Eleven digits, the length the code screen accepts; the stub's SMS record is kept under this
     * number.
     */
    private val phone = "13800000001"

    @Before
    fun setUp() {
        // The stub is reset over HTTP, so each test starts from its reset state.
        TestHost.reset()
        TestHost.grantPermissions(app)
    }

    /**
     * Each poll idles the main looper so that results posted back from network threads run, then
     * checks the condition. Polls come every 100 ms for up to 15 s, and a timeout fails the test.
     */
    private fun loop(condition: () -> Boolean) =
            assertTrue(TestHost.waitFor(15) { shadowOf(Looper.getMainLooper()).idle(); condition() })

    /**
     * setup() takes the activity from create through to visible before returning it.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(cls, intent).setup().get()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** The next screen this one opened, and its class. */
    private fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * Null-safe: with no started activity this gives null, which the assertions compare against.
     */
    private fun Intent?.opens() = this?.component?.className

    /**
     * Null until a toast is shown; ShadowToast.reset() clears it so that the same message can be
     * awaited again.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun sms() = TestHost.call("GET", "/_stub/sms/$phone")

    @Test
    fun loginByPhoneAndPassword() {
        // Seeds the stub with an account whose password differs from the one typed first.
        TestHost.post("/_stub/user", """{"phone":"$phone","passwd":"secret"}""")
        val screen = open(LoginByPhonePwdActivity::class.java)
        screen.type(R.id.et_phone, phone)
        screen.type(R.id.et_pwd, "wrong")
        // The login is sent as JSON alone, and an answer without a body is a failed login
        val bodiless = TestHost.AnswerOnce("HTTP/1.1 304 Not Modified\r\n\r\n")
        // pointed restores the setting as soon as the click returns, so the login reaches
        // AnswerOnce and the retry below goes back to the stub.
        TestHost.pointed("mome.post.moment", bodiless.root) { screen.click(R.id.btn_login) }
        loop { toast() == "登录失败" }
        // AnswerOnce joins header lines with "\n", so an exact header line ends in "\n".
        assertTrue(bodiless.request.contains("Content-Type: application/json\n"))
        // The body follows the blank line that AnswerOnce appends after the headers.
        assertEquals("""{"phone":"$phone","passwd":"wrong"}""", bodiless.request.substringAfter("\n\n"))
        // Clears the first toast, so that the next wait matches only the stub's answer to the
        // retry.
        ShadowToast.reset()
        screen.click(R.id.btn_login)
        loop { toast() == "登录失败" }
        assertNull(screen.next())

        screen.type(R.id.et_pwd, "secret")
        screen.click(R.id.btn_login)
        // peek leaves the intent in place for next() to consume.
        loop { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, screen.next().opens())
        val loginstatus by Preference("loginstatus", false)
        assertTrue(loginstatus && app.access_token.isNotBlank() && screen.isFinishing)
        // The password is not kept, and the account form of the first screens starts empty
        val loginPassword by Preference("loginPassword", "")
        assertEquals("", loginPassword)
        // A bare FragmentActivity hosts the fragment; commitNow inflates it at once, so its fields
        // can be read straight away.
        val form = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        form.supportFragmentManager.beginTransaction().add(android.R.id.content, LoginAccountFragment()).commitNow()
        assertEquals(listOf("", ""), listOf(R.id.et_account, R.id.et_password).map { form.findViewById<EditText>(it).text.toString() })
        // Logged in: the screen opens MainActivity at once
        assertEquals(MainActivity::class.java.name, Robolectric.buildActivity(LoginByPhonePwdActivity::class.java).create().get().next().opens())
    }

    @Test
    fun anElevenDigitPhoneGetsACodeAndTheCountdown() {
        val screen = open(NewLoginActivity::class.java)
        val label = screen.findViewById<TextView>(R.id.tv_sendcode)
        // Answers without a body, or with one that is not JSON, are failures
        listOf("HTTP/1.1 304 Not Modified\r\n\r\n", "HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\nnot json").forEach {
            screen.type(R.id.et_phone, phone)
            ShadowToast.reset()
            // Each pass needs a new AnswerOnce, since one serves a single connection.
            TestHost.pointed("mome.sendcode.login", TestHost.AnswerOnce(it).root) { screen.click(R.id.tv_sendcode) }
            loop { toast() == "发送失败" }
            // Moves the clock past 60 s, so any countdown ends and the send label is clickable
            // again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62))
        }
        screen.type(R.id.et_phone, "1380000")
        screen.click(R.id.tv_sendcode)
        // No wait is needed, because the short number is rejected during the click without any
        // request.
        assertEquals("请检查手机号", toast())
        screen.type(R.id.et_phone, phone)
        screen.click(R.id.tv_sendcode)
        loop { toast() == "发送成功" }
        assertTrue(sms().contains("code") && TestHost.call("GET", "/_stub/sms/1380000").contains("no code"))
        // The countdown starts at 60 and drops by one for each second of looper time.
        assertEquals("60 S", label.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("59 S", label.text.toString())
    }

    @Test
    fun loginByPhoneAndCodeNeedsTheAgreementAndTheRightCode() {
        val screen = open(NewLoginActivity::class.java)
        screen.type(R.id.et_phone, phone)
        screen.click(R.id.tv_sendcode)
        loop { sms().contains("code") }
        val code = TestHost.getObject("/_stub/sms/$phone").getString("code")
        screen.type(R.id.et_code, code)
        // The agreement is still unchecked here: after idling, the stub still holds the code and
        // no screen has opened.
        screen.click(R.id.btn_login)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sms().contains(code))
        assertNull(screen.next())

        // Checks the agreement, so that the next login is sent.
        screen.click(R.id.tv_read)
        screen.type(R.id.et_code, "000000")
        // A code requested just before the login: each reply is taken as what it answers
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62))
        ShadowToast.reset()
        screen.click(R.id.tv_sendcode)
        screen.click(R.id.btn_login)
        // Both replies arrive in any order; the test waits for two toasts and then checks each
        // message.
        loop { ShadowToast.shownToastCount() >= 2 }
        assertTrue(ShadowToast.showedToast("发送成功") && ShadowToast.showedToast("登录失败"))
        assertNull(screen.next())
        // The code from the send at 316, which the wrong-code login did not use up.
        val code2 = TestHost.getObject("/_stub/sms/$phone").getString("code")
        screen.type(R.id.et_code, code2)
        screen.click(R.id.btn_login)
        loop { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, screen.next().opens())
        // A successful login leaves the stub with no code for the phone.
        assertTrue(app.access_token.isNotBlank() && sms().contains("no code"))
    }

    @Test
    fun eachLoginScreenOpensTheOtherAndIsRemembered() {
        val pwd = open(LoginByPhonePwdActivity::class.java)
        // Opening a login screen records in MainActivity which form was last used.
        assertEquals(MainActivity.LOGIN_BY_PHONE_PASSWORD, MainActivity.login_by)
        pwd.click(R.id.btn_login_by_code)
        val toCode = pwd.next()!!
        assertEquals(NewLoginActivity::class.java.name, toCode.opens())
        // NO_HISTORY keeps the code screen out of the back stack.
        assertTrue(toCode.flags and Intent.FLAG_ACTIVITY_NO_HISTORY != 0)
        val code = open(NewLoginActivity::class.java, toCode)
        assertEquals(MainActivity.LOGIN_BY_PHONE_CODE, MainActivity.login_by)
        code.click(R.id.btn_login_by_code)
        assertEquals(LoginByPhonePwdActivity::class.java.name, code.next().opens())
    }

    @Test
    fun theAgreementShowsThePrivacyPage() {
        open(LoginByPhonePwdActivity::class.java).apply { click(R.id.look_agreement) }.next().let {
            assertEquals(NewAgreementActivity::class.java.name, it.opens())
        }
        val agreement = open(NewAgreementActivity::class.java, open(NewLoginActivity::class.java).apply { click(R.id.tv_privacy_txt) }.next())
        // The WebView is the first child added to agreement_content.
        val page = agreement.findViewById<RelativeLayout>(R.id.agreement_content).getChildAt(0) as WebView
        assertEquals("file:///android_asset/privacy.html", shadowOf(page).lastLoadedUrl)
        assertTrue(app.assets.open("privacy.html").reader().readText().contains("privacy agreement"))
        agreement.click(R.id.agreement_back)
        assertTrue(agreement.isFinishing)
    }

    /** WeChat's answer to the login request, sent to the app as WeChat sends it. */
    private fun weChatAnswers(errCode: Int, code: String?): Intent {
        val bundle = Bundle()
        // The SDK writes the auth answer into the bundle; the state must be the one the app sends
        // with its request.
        SendAuth.Resp().apply { this.errCode = errCode; this.code = code; state = "mome_login" }.toBundle(bundle)
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp?appid=WX_APP_ID_PLACEHOLDER"
            this.bundle = bundle
        })
        // MMessageActV2.send starts an activity in the app, and the shadow hands back that intent.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun weChatLogin() {
        // With the cloud out of reach the login fails, and says so
        TestHost.retrofitOutOfReach {
            // The WX_LOGIN_CODE extra makes the screen log in as soon as it opens.
            val offline = open(NewLoginActivity::class.java, Intent().putExtra("WX_LOGIN_CODE", "wx-code-2"))
            val said = mutableListOf<List<Any>>()
            AccountLoginModel().doWxLogin("wx-code-3", object : IAccountLoginModel.NewLoginListener {
                override fun loginValues(value: String, isLogin: Boolean) { said.add(listOf(value, isLogin)) }
            })
            CodeLoginModel().doInspectCode(phone, "000000", object : ICodeLoginModel.CodeLoginListener {
                override fun codeValues(value: String) {}
                override fun inspectValues(isRight: Boolean, isOld: Boolean) { said.add(listOf(isRight, isOld)) }
            })
            // Waits both for the failure message in the view tree and for both model callbacks.
            loop { TestHost.texts(offline.window.decorView).contains(app.getString(R.string.msg_login_failed)) && said.size == 2 }
            // Compared as a set, because the two callbacks can come in either order.
            assertEquals(setOf(listOf("登录失败", false), listOf(false, false)), said.toSet())
            assertNull(offline.next())
        }

        val logged = StringBuilder()
        // Collects OkHttpClient's java.util.logging output, so that a logged token would show
        // here.
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged.append(record.message) }
            override fun flush() {}
            override fun close() {}
        })
        // The SendAuth request goes to WeChat's entry (on a phone without WeChat the SDK refuses it)
        val request = open(NewLoginActivity::class.java).apply { click(R.id.iv_login_wx) }.next()!!
        // The request goes to package com.tencent.mm with command type 1.
        assertEquals("com.tencent.mm 1", "${request.component!!.packageName} ${request.getIntExtra("_wxapi_command_type", 0)}")

        // An ERR_OK answer carrying a code, delivered to the entry activity.
        val entry = open(WXEntryActivity::class.java, weChatAnswers(BaseResp.ErrCode.ERR_OK, "wx-code-1"))
        val toLogin = entry.next()
        assertEquals("wx-code-1", toLogin!!.getStringExtra("WX_LOGIN_CODE"))
        assertTrue(entry.isFinishing)
        val login = open(NewLoginActivity::class.java, toLogin)
        loop { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, login.next().opens())
        assertTrue(app.access_token.isNotBlank())
        // The calls are not logged (OkHttp logs to java.util.logging off a phone): the token shows in no log
        assertFalse(logged.contains(app.access_token))

        // A cancelled answer carries no code; the entry shows a toast and finishes without opening
        // a screen.
        val cancelled = open(WXEntryActivity::class.java, weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null))
        assertEquals("用户取消登录", toast())
        assertFalse(cancelled.next() != null || !cancelled.isFinishing)
    }
}
