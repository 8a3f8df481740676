/*
 * Presenter contract that registers with a phone, a code and a password.
 */
package com.galnoro.mome.newimpl

interface IRegisterPresenter {
    fun doRegister(phone:String, code: String, pwd: String)
}
