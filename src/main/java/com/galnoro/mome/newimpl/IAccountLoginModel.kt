/*
 * Login model contract; each request reports its outcome through NewLoginListener.loginValues with
 * a message and a login flag.
 */
package com.galnoro.mome.newimpl

interface IAccountLoginModel {

    fun doPhoneLogin(phone: String, pwd: String, listener: NewLoginListener)
    fun doWxLogin(code: String, listener: NewLoginListener)

    interface NewLoginListener {
        fun loginValues(value: String, isLogin: Boolean)
    }
}
