/*
 * Turns the login screen's requests into server tasks and routes their replies back to the
 * INewLogin view. Each request records its tag in the shared tag field and wraps its callback in
 * Reply. This lets the OnPost handlers tell which request answered. Code replies become codeValues
 * text, and login replies become loginValues calls plus bus events.
 */
package com.galnoro.mome.ui.newlogin

import com.eightbitlab.rxbus.Bus
import com.google.gson.JsonElement
import com.galnoro.mome.MoMeApplication
import com.galnoro.mome.server.GetJsonTask
import com.galnoro.mome.server.LoginCodeTask
import com.galnoro.mome.server.LoginPhonePwdTask
import com.galnoro.mome.server.OnPost
import com.galnoro.net.OnLoginEvent
import com.galnoro.net.OnLoginFail
import com.galnoro.net.OnLoginSuccess

class NewLoginPresenter(private val newLogin: INewLogin):INewLoginPresenter,INewLoginModel.NewLoginListener,
    OnPost {
    private val newLoginModel :INewLoginModel = NewLoginModel()
    /**
     * One field holds the tag for the latest request. A newer request overwrites it; each reply
     * sets it back to the tag of its own request (Reply) before it is routed by it.
     */
    private var tag:String =""

    private inner class Reply(private val replyTag: String) : OnPost {
        override fun onUploadSuccess(result: JsonElement) { tag = replyTag; this@NewLoginPresenter.onUploadSuccess(result) }
        override fun onUploadFailed(result: JsonElement) { tag = replyTag; this@NewLoginPresenter.onUploadFailed(result) }
        /**
         * Needs no tag, because the presenter's handler for this case does nothing.
         */
        override fun onUploadFinished() = this@NewLoginPresenter.onUploadFinished()
        override fun onUploadError(errorCode: Int, msg: String, info: String) {
            tag = replyTag; this@NewLoginPresenter.onUploadError(errorCode, msg, info)
        }
    }

    override fun doRequestCode(phone: String, tag:String) {
        this.tag =tag
        // The base comes from the mome.sendcode.login system property, with a fixed fallback, and
        // the phone number is appended directly.
        val task = GetJsonTask(Reply(tag), System.getProperty("mome.sendcode.login", "https://login.example/sendcode/") + phone)
        task.execute()
    }

    override fun doPhoneLogin(phone: String, code: String, tag: String) {
        this.tag =tag
        LoginCodeTask.login(Reply(tag),phone,code)
    }

    override fun doWxLogin() {
    }

    override fun doPhoneLoginByPwd(phone: String, pwd: String, tag: String) {
        this.tag =tag
        LoginPhonePwdTask.login(Reply(tag),phone,pwd)
    }
    override fun codeValues(str: String) {

    }

    override fun loginValues(str: String, isLogin: Boolean) {
        newLogin.loginValues(str,isLogin)
    }


    override fun onUploadFinished() {

    }

    override fun onUploadSuccess(result: JsonElement) {
        val element = result.asJsonObject
        // Only an info text equal to the expected sent marker becomes a short success message; any
        // other reply is shown as raw JSON.
        if (tag=="code"){
            if (element.has("info")){
                val info = element.get("info").asString
                if (info=="已发送"){
                    newLogin.codeValues("发送成功")
                }else{
                    newLogin.codeValues(result.toString())
                }
            }else{
                newLogin.codeValues(result.toString())
            }

        }
        if (tag=="login"){
            // The view is told first, so it saves the flag and opens MainActivity before the token
            // is stored and both events go out.
            newLogin.loginValues("",true)
            MoMeApplication.instance.access_token = result.asJsonObject.get("access_token").asString
            Bus.send(OnLoginEvent(MoMeApplication.instance.access_token))
            Bus.send(OnLoginSuccess(MoMeApplication.instance.access_token))
        }
    }

    /**
     * Errors show the same fixed message as failed replies. A login error sends OnLoginFail with
     * msg, whereas onUploadFailed sends the reply's fetch_status field.
     */
    override fun onUploadError(errorCode: Int, msg: String, info: String) {
        if (tag=="code"){
            newLogin.codeValues("发送失败")
        }
        if (tag=="login"){
            newLogin.loginValues("登录失败",false)
            Bus.send(OnLoginFail(msg))
        }
    }

    override fun onUploadFailed(result: JsonElement) {
        if (tag=="code"){
            newLogin.codeValues("发送失败")
        }
        if (tag=="login"){
            newLogin.loginValues("登录失败",false)
            Bus.send(OnLoginFail(result.asJsonObject.get("fetch_status").asString))
        }
    }



}
