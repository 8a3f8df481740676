/*
 * Runs the phone-number login screen. It jumps straight to MainActivity when the saved login flag
 * is set, and completes a WeChat login when started with a WX_LOGIN_CODE extra. Otherwise it shows
 * the code-login form, whose clicks go through onClick to NewLoginPresenter. The presenter answers
 * through codeValues and loginValues. Sending a code starts the timer runnable on mHandler, which
 * blocks further sends until it resets timerNum to 60.
 */
package com.galnoro.mome.ui.newlogin

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import com.eightbitlab.rxbus.Bus
import com.google.gson.internal.LinkedTreeMap
import com.galnoro.mome.MainActivity
import com.galnoro.mome.MoMeApplication
import com.galnoro.mome.R
import com.galnoro.mome.newservice.RetrofitFactory
import com.galnoro.mome.util.Preference
import com.galnoro.mome.util.WxShareAndLoginUtils
import com.galnoro.net.OnLoginEvent
import com.galnoro.net.OnLoginSuccess

import kotlinx.android.synthetic.main.fragment_login_phone.*

import retrofit2.Response

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class NewLoginActivity : AppCompatActivity(),INewLogin ,View.OnClickListener{
    var presenter: NewLoginPresenter? =null
    /**
     * Seconds left on the send-code countdown; 60 means no countdown is running, and sendCode
     * checks for that value before sending.
     */
    var timerNum: Int = 60
    /**
     * Bound to the looper of the thread that builds the activity, so timer runs on the UI thread
     * and may touch views.
     */
    val mHandler = Handler()
    /**
     * Read and written through the Preference delegate under key loginstatus, default false;
     * onCreate reads it before any layout exists.
     */
    private var isLogin by Preference("loginstatus", false)
    private var phoneNumber by  Preference("loginPhoneNumber","")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Already logged in, so leave before setContentView; no view is bound and init never runs.
        if (isLogin){
            gotoMain()
            return
        }
        // The WeChat code is exchanged for a token in the background while the form below is still
        // built, so the form shows until the reply arrives.
        if (intent.hasExtra("WX_LOGIN_CODE")){
            val code = intent.getStringExtra("WX_LOGIN_CODE")
            RetrofitFactory.service.doLoginForWx(code).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Response<Any>>{
                    override fun call(t: Response<Any>) {
                        if (t.isSuccessful) {
                            // Gson turns an untyped JSON object into a LinkedTreeMap, so the token
                            // is read from it by key.
                            val body=t.body()as LinkedTreeMap<String,String>
                            MoMeApplication.instance.access_token = body.get("access_token") as String
                            // The flag is set and both events are sent before leaving, so
                            // subscribers get the token and the next launch skips this screen.
                            isLogin = true
                            Bus.send(OnLoginEvent(MoMeApplication.instance.access_token))
                            Bus.send(OnLoginSuccess(MoMeApplication.instance.access_token))
                            gotoMain()
                        }else {
                            Snackbar.make(
                                findViewById(android.R.id.content),
                                R.string.msg_login_failed,
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                    }

                }, Action1<Throwable> {
                    Snackbar.make(findViewById(android.R.id.content), R.string.msg_login_failed, Snackbar.LENGTH_SHORT).show()
                })

        }
        setContentView(R.layout.fragment_login_phone)
        this.window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        supportActionBar?.hide()
        init()

        // 权限配置
        requestPermissions()
    }

    override fun selectPhoneArea() {

    }
    override fun onResume() {
        super.onResume()
        // Each return to the foreground marks phone-code as the login method for MainActivity.
        MainActivity.login_by = MainActivity.LOGIN_BY_PHONE_CODE
    }
    /**
     * 检查是否已有所需权限
     */
    private fun hasRequiredPermission(): Boolean {
        // Returns true only when camera, microphone and storage write are all granted; the first
        // missing one returns false.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    companion object {
        private val REQUEST_CODE_PERMISSIONS = 101;
    }
    /**
     * 请求缺少的权限
     */
    private fun requestPermissions() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            val permissions =
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA
                )
            for (permission in permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, REQUEST_CODE_PERMISSIONS)
                }
            }
        }
    }

    /**
     * Needs setContentView to have run, because it touches the synthetic view properties.
     */
    override fun init() {
        //分别绑定点击事件
        btnEffect()
        presenter = NewLoginPresenter(this)
        tv_sendcode.setOnClickListener(this)
        // Prefilled with the number saved by the last successful login.
        et_phone.setText(phoneNumber)
        et_phone.setOnClickListener(this)
        tv_read.setOnClickListener(this)
        btn_login.setOnClickListener(this)
        tv_privacy_txt.setOnClickListener(this)
        iv_login_wx.setOnClickListener(this)
        btn_login_by_code.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.et_phone -> {
                et_phone.setCursorVisible(true)
            }
            R.id.btn_login -> {
                // Login goes ahead only with all three permissions; otherwise they are requested
                // and the user must tap again.
                if (hasRequiredPermission()){
                    accountLogin()
                }else
                    requestPermissions()
            }
            R.id.tv_privacy_txt -> {
                lookAgreement()
            }
            R.id.tv_read -> {
                btnEffect()
            }
            R.id.tv_sendcode -> {
                sendCode()
            }
            R.id.iv_login_wx -> {
                thirdLogin()
            }
            R.id.btn_login_by_code -> {
                loginByPhonePwd()
            }

            else -> {

            }
        }
    }

    /**
     * The selected look only mirrors the checkbox; accountLogin checks tv_read itself.
     */
    fun btnEffect() {
        if (tv_read.isChecked) {
            btn_login.isSelected = true
        }else{
            btn_login.isSelected = false
        }
    }

    override fun sendCode() {
        var phone = et_phone.text.toString()
        // Example: a tap at timerNum 42 with a valid number does nothing, and a 10-digit number
        // always shows the check-number toast.
        if (timerNum == 60 && phone.length == 11) {
            // The tag code makes the presenter route the reply to codeValues.
            presenter?.doRequestCode(phone, "code")
            mHandler.post(timer)
        }else if (phone.length != 11) {
            Toast.makeText(this, "请检查手机号", Toast.LENGTH_SHORT).show()
        }
    }

    override fun codeValues(str: String) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show()
    }

    override fun lookAgreement() {
        val intent = Intent()
        intent.setClass(this, NewAgreementActivity::class.java)
        startActivity(intent)
    }
    override fun accountLogin() {
        // Without the agreement box checked, the tap is ignored with no message.
        if (tv_read.isChecked) {
            var phone = et_phone.text.toString()
            var code = et_code.text.toString()
            // The tag login makes the presenter route the reply to loginValues.
            presenter?.doPhoneLogin(phone,code,"login")
        }
    }

    override fun thirdLogin() {
        WxShareAndLoginUtils.WxLogin(this)
    }

    private fun loginByPhonePwd() {
        val intent = Intent()
        intent.setClass(this,LoginByPhonePwdActivity::class.java)
        // NO_HISTORY drops the password screen from the back stack once the user leaves it.
        intent.setFlags(intent.flags or Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(intent)
    }

    /**
     * On success the flag and the phone number are saved before leaving; on failure only the
     * message is shown.
     */
    override fun loginValues(str: String, isLogin: Boolean) {

        if (isLogin){
            this.isLogin=true
            phoneNumber =et_phone.text.toString()
            gotoMain()
        }else{
            Toast.makeText(this,str,Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * MainActivity receives login_by as phone-code, and finishing here keeps Back from returning
     * to this screen.
     */
    fun gotoMain(){
        val intent = Intent()
        val bundle = Bundle()
        bundle.putSerializable("login_by", MainActivity.LOGIN_BY_PHONE_CODE)
        intent.putExtras(bundle)
        intent.setClass(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        this.finish()
    }

    /**
     * Each run shows timerNum, decrements it and reposts itself a second later. Once timerNum
     * falls below 0, the run restores the label and sets it back to 60. Trace: 60 S, 59 S, …, 0 S
     * over 61 runs, then the reset on the next run, about 61 seconds after sending.
     */
    val timer = object : Runnable {
        override fun run() {
            if (timerNum >= 0) {
                findViewById<TextView>(R.id.tv_sendcode)!!.text = (timerNum--).toString()+" S"
                findViewById<TextView>(R.id.tv_sendcode)!!.setTextColor(resources.getColor(R.color.color_65b))
                mHandler.postDelayed(this, 1000)
            } else {
                findViewById<TextView>(R.id.tv_sendcode)!!.text = "发送验证码"
                findViewById<TextView>(R.id.tv_sendcode)!!.setTextColor(resources.getColor(R.color.color_779))
                timerNum = 60
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Drops pending countdown runs so none touch views after the activity is destroyed.
        mHandler.removeCallbacks(timer)
    }
}
