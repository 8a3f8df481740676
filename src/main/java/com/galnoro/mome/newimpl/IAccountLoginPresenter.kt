/*
 * Presenter contract that starts phone or Wx logins and passes on loginValues results.
 */
package com.galnoro.mome.newimpl

interface IAccountLoginPresenter {

    fun doPhoneLogin(phone: String, pwd:String)
    fun doWxLogin(code: String)

    fun loginValues(value: String, isLogin: Boolean)

}
