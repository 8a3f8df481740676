/*
 * Lets a user whose phone number is already stored request a verification code, enter it with a
 * new password typed twice, and set that password. Tapping send fires a request with the stored
 * number and starts a one-second countdown on mHandler, which blocks resending until it ends.
 * Submitting checks the fields locally, then verifies the code with LoginCodeTask; that task's
 * success callback on this fragment passes the password to SetPwdPresenter. The outcome arrives in
 * setPwdValues, which shows a toast and leaves the screen. The host activity must implement
 * OnPasswordSet so the close icon can report unauthorized().
 */
package com.galnoro.mome.ui.main

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonElement
import com.galnoro.mome.R
import com.galnoro.mome.newimpl.ISetPwd
import com.galnoro.mome.newpresenter.SetPwdPresenter
import com.galnoro.mome.server.GetJsonTask
import com.galnoro.mome.server.LoginCodeTask
import com.galnoro.mome.server.OnPost
import com.galnoro.mome.util.Preference

/**
 * Serves as its own click listener, as the OnPost callback for the code check, and as the ISetPwd
 * view for the presenter.
 */
class PasswordSetFragment: Fragment(), View.OnClickListener, OnPost, ISetPwd {


    /**
     * Seconds left on the resend countdown; 60 means idle, and 60 is the only value at which
     * sendCode will send.
     */
    private var timerNum = 60
    private val mHandler = Handler()

    /**
     * Delegated to Preference under the key "loginPhoneNumber" with an empty default, and an empty
     * number fails the 11-character check in sendCode.
     */
    private var phoneNumber:String by Preference("loginPhoneNumber","")

    private lateinit var rootView: View
    private var mCallback:OnPasswordSet?=null

    private lateinit var setPwdPresenter : SetPwdPresenter;




    companion object {
        fun newInstance() = PasswordSetFragment()
    }

    interface OnPasswordSet{
        fun unauthorized()
    }

    /**
     * Throws a ClassCastException at once if the host activity does not implement OnPasswordSet,
     * since the close icon depends on it.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            mCallback = activity as OnPasswordSet
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement OnCreateActivity")
        }


    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks from reaching the views after the fragment is gone.
        mHandler.removeCallbacks(timer)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i("PasswordSetFragment","onCreateView")
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_set_password, container, false)
        // init runs only after rootView is assigned, because every lookup it makes goes through
        // rootView.
        init()

        return rootView
    }

    override fun onClick(v: View?) {

        when(v!!.id){
            R.id.tv_sendcode -> sendCode()
            R.id.btn_set_passwd -> checkCodeBeforeSetPassword()
            R.id.iv_cross_logout -> mCallback?.unauthorized()
        }
    }

    private fun sendCode() {
        var phoneNumber = phoneNumber
        // Sends only when the countdown is idle and the number has exactly 11 characters. A tap
        // during the countdown with a valid number does nothing, while a wrong length shows a
        // toast whatever the timer state.
        if ((timerNum ==60)&&(phoneNumber.length == 11)){

            val layout = rootView.findViewById<LinearLayout>(R.id.code_sent_layout)
            layout.visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tv_code_sent_phoneNum).text = this@PasswordSetFragment.phoneNumber
            // The send request's result is only logged; nothing on screen reacts to it.
            GetJsonTask(object:OnPost{
                override fun onUploadSuccess(result: JsonElement) {
                    Log.i("PasswordSetFragment","GetJsonTask onUploadSuccess="+result)
                }

                override fun onUploadError(errorCode: Int,msg:String,info:String) {
                    Log.i("PasswordSetFragment","GetJsonTask errorCode="+errorCode)
                    Log.i("PasswordSetFragment","GetJsonTask msg="+msg)
                    Log.i("PasswordSetFragment","GetJsonTask info="+info)
                }

                override fun onUploadFailed(result: JsonElement) {
                }

                override fun onUploadFinished() {
                }

            }, System.getProperty("mome.sendcode.password", "https://api.example/sendcode/") + phoneNumber).execute()

            // The first tick shows 60 and drops timerNum to 59, which locks out further sends
            // until the reset.
            mHandler.post(timer)
        }else if (phoneNumber.length != 11){
            Toast.makeText(this@PasswordSetFragment.activity,"请检查手机号",Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Checks run in order: code not empty, both passwords not empty, passwords equal, and the
     * first failure shows a toast and returns. Only then is the code verified, with this fragment
     * receiving the OnPost callbacks.
     */
    private fun checkCodeBeforeSetPassword(){
        val code = rootView.findViewById<EditText>(R.id.et_code).text.toString()
        val setPasswd = rootView.findViewById<EditText>(R.id.set_passwd).text.toString()
        val confirmSetPasswd = rootView.findViewById<EditText>(R.id.confirm_set_passwd).text.toString()
        if (code.isEmpty())
        {
            Toast.makeText(this@PasswordSetFragment.activity,R.string.hint_enter_code_error,Toast.LENGTH_SHORT).show()
            return
        }
        if (setPasswd.isEmpty()||confirmSetPasswd.isEmpty()){
            Toast.makeText(this@PasswordSetFragment.activity,R.string.label_set_passwd_text, Toast.LENGTH_SHORT).show()
            return
        }else if(setPasswd != confirmSetPasswd){
            Toast.makeText(this@PasswordSetFragment.activity,R.string.hint_enter_code_error, Toast.LENGTH_SHORT).show()
            return
        }
        LoginCodeTask.login(this@PasswordSetFragment,phoneNumber,code)
    }
    // Counts the resend cooldown down once per second, then resets the button
    val timer:Runnable = object : Runnable {
        // Each run shows the current value and reposts itself one second later. Starting from 60
        // it displays 60 down to 0, and on the next run, with timerNum at -1, it restores the
        // label and colour and sets 60 again, about 61 seconds after the first tick.
        override fun run() {
            if (timerNum >= 0){
                rootView.findViewById<TextView>(R.id.tv_sendcode).setText(timerNum.toString()+" S")
                rootView.findViewById<TextView>(R.id.tv_sendcode).setTextColor(resources.getColor(R.color.color_65b))
                timerNum--
                mHandler.postDelayed(this, 1000)
            }else{
                rootView.findViewById<TextView>(R.id.tv_sendcode).setText(R.string.hint_send_code)
                rootView.findViewById<TextView>(R.id.tv_sendcode).setTextColor(resources.getColor(R.color.color_779))
                timerNum =60
            }
        }
    }
    /**
     * Hides the code-sent row until a send, routes the three clickable views to onClick, and
     * creates the presenter that doSetPwd uses.
     */
    override fun init() {

        Log.i("PasswordSetFragment","init")
        rootView.findViewById<LinearLayout>(R.id.code_sent_layout).visibility = View.INVISIBLE
        rootView.findViewById<TextView>(R.id.tv_sendcode).setOnClickListener(this)
        rootView.findViewById<Button>(R.id.btn_set_passwd).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.iv_cross_logout).setOnClickListener(this)

        setPwdPresenter = SetPwdPresenter(this@PasswordSetFragment)
    }

    /**
     * Reached from onUploadSuccess, so it runs only after the code is accepted; it sends the
     * stored number and the first password field.
     */
    override fun doSetPwd() {
        var pwd= rootView.findViewById<EditText>(R.id.set_passwd).text.toString()

        setPwdPresenter.doSetPwd(phoneNumber,pwd)

    }

    /**
     * Both outcomes hide the keyboard and then leave the screen; only the toast text differs.
     */
    override fun setPwdValues(isSuccessful: Boolean, msg: String) {
        if (isSuccessful == true){
            Toast.makeText(activity,R.string.label_change_passwd_success,Toast.LENGTH_SHORT).show()
            hideKeyboard(rootView)
        }else{
            Toast.makeText(activity,R.string.label_change_passwd_fail,Toast.LENGTH_SHORT).show()
            hideKeyboard(rootView)
        }
        backToActSelFrag()


    }


    private fun backToActSelFrag(){
        // As a back press: the host's rules take this screen to a new activity selection screen.
        activity?.onBackPressed()
    }

    /**
     * A null view is skipped.
     */
    private fun hideKeyboard(view:View?){
        if (view != null) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken,0)
        }
    }

    /**
     * A successful code check goes on to set the password.
     */
    override fun onUploadSuccess(result: JsonElement) {
        doSetPwd()
    }

    /**
     * Any error from the code check is shown as the code-error hint.
     */
    override fun onUploadError(errorCode: Int,msg:String,info:String) {
        Toast.makeText(this@PasswordSetFragment.activity,R.string.hint_enter_code_error, Toast.LENGTH_SHORT).show()

    }

    override fun onUploadFailed(result: JsonElement) {
    }

    override fun onUploadFinished() {
    }



}
