/*
 * Presenter contract that sets a new password for a phone number.
 */
package com.galnoro.mome.newimpl

interface ISetPwdPresenter {
    fun doSetPwd(phone:String, pwd: String)

}
