/*
 * Phone-and-password login screen that goes straight to MainActivity when a stored login flag is
 * set, and otherwise shows a form prefilled from the stored phone and password. Tapping login
 * hands both fields to NewLoginPresenter, which this class answers through loginValues and
 * codeValues. On success it stores the flag and phone number, clears the stored password and opens
 * the main screen; on failure it shows the message as a toast.
 */
package com.galnoro.mome.ui.newlogin

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import com.galnoro.mome.MainActivity
import com.galnoro.mome.R
import com.galnoro.mome.util.Preference

import kotlinx.android.synthetic.main.fragment_login_phone_pwd.*

class LoginByPhonePwdActivity : AppCompatActivity(), INewLogin, View.OnClickListener {

     var presenter: NewLoginPresenter? = null

    // These delegate to Preference under fixed keys, and onCreate reads the same "loginstatus" key
    // again, so setting isLogin here makes later launches skip this screen.
    private var isLogin by Preference("loginstatus",false)
    private var phoneNumber by Preference("loginPhoneNumber","")
    private var loginPassword by Preference("loginPassword","")

    var timerNum = 60
    val mHandler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is a local read of the same key, not the property above. When it is true,
        // setContentView and init never run, so the views and the presenter stay unset before
        // gotoMain finishes the activity.
        val isLogin by Preference("loginstatus", false)
        if (isLogin) {
            gotoMain()
        } else {
            setContentView(R.layout.fragment_login_phone_pwd)
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            supportActionBar?.hide()
            init()
        }
    }

    override fun onResume() {
        super.onResume()
        // Records this screen as the current login route in a static field of MainActivity, and
        // sets it again on each resume.
        MainActivity.login_by = MainActivity.LOGIN_BY_PHONE_PASSWORD
    }

    override fun init() {
        btnEffect()
        // The presenter is created before the click listeners are attached, so accountLogin finds
        // it already set.
        presenter = NewLoginPresenter(this)
        et_phone.setText(phoneNumber)
        et_pwd.setText(loginPassword)
        et_phone.setOnClickListener(this)
        btn_login.isSelected = true
        btn_login.setOnClickListener(this)
        btn_login_by_code.setOnClickListener(this)
    }

    fun btnEffect() {
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.et_phone -> {
                et_phone.isCursorVisible = true
            }
            R.id.btn_login -> accountLogin()
            R.id.btn_login_by_code -> loginByCode()
            R.id.look_agreement -> lookAgreement()
        }
    }

    override fun selectPhoneArea() {}

    /**
     *  发送验证码
     */
    override fun sendCode() {
    }

    override fun codeValues(str: String) {
        Toast.makeText(this@LoginByPhonePwdActivity, str, Toast.LENGTH_SHORT).show()
    }

    /**
     * 查看协议
     */
    override fun lookAgreement() {
        val intent = Intent()
        intent.setClass(this@LoginByPhonePwdActivity, NewAgreementActivity::class.java)
        startActivity(intent)
    }

    /**
     *  账号密码登录
     */
    override fun accountLogin() {
        // Passes the raw text of both fields, without checks, together with the tag "login".
        presenter?.doPhoneLoginByPwd(et_phone.text.toString(), et_pwd.text.toString(), "login")
    }

    /**
     *  验证码登录
     */
    private fun loginByCode() {
        val intent = Intent()
        intent.setClass(this@LoginByPhonePwdActivity, NewLoginActivity::class.java)
        // NO_HISTORY keeps the code-login screen off the back stack once the user leaves it, while
        // this activity itself stays open.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NO_HISTORY
        startActivity(intent)
    }


    /**
     * 第三方登录
     */
    override fun thirdLogin() {}

    /**
     * 接口回调  跳转页面
     */
    override fun loginValues(str: String, _isLogin: Boolean) {
        if (_isLogin) {
            isLogin = true
            phoneNumber=et_phone.text.toString()
            // The password is not kept; an earlier one stored here is cleared.
            loginPassword=""
            gotoMain()
        } else {
            Toast.makeText(this@LoginByPhonePwdActivity, str, Toast.LENGTH_SHORT).show()
        }
    }

    fun gotoMain() {
        //启动主界面
        val intent = Intent()
        intent.setClass(this@LoginByPhonePwdActivity, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        // Finishing here removes the login screen, so pressing Back from the main screen does not
        // return to it.
        this@LoginByPhonePwdActivity.finish()

    }
}
