/*
 * Presenter contract that requests or checks a verification code for a phone.
 */
package com.galnoro.mome.newimpl

interface ICodeLoginPresenter {
    fun doInspectCode(phone: String, code: String)
    fun doRequestCode(phone: String)
}
