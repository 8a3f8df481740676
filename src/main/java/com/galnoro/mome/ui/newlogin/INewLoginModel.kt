/*
 * Declares the login model contract: each request method takes a NewLoginListener, and results
 * come back through it as a message with a login flag, or as a code-request message.
 */
package com.galnoro.mome.ui.newlogin

/**
 * Describe：登录界面接口
 */

interface INewLoginModel {

    interface NewLoginListener {
        /**
         * 登录返回数据
         */
        fun loginValues(str: String,
                        isLogin: Boolean)

        /**
         * 验证码请求返回数据
         */
        fun codeValues(str: String)

    }

    /**
     * desc   : 微信登录
     */
    fun doWxLogin(listener: NewLoginListener)

    /**
     * desc   : 手机号登录
     */
    fun doPhoneLogin(url: String, listener: NewLoginListener)

    /**
     * desc   : 获取验证码
     */
    fun doRequestCode(url: String, listener: NewLoginListener)
}
