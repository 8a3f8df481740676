/*
 * Registration model that RegisterPresenter calls with phone, code, password and listener.
 */
package com.galnoro.mome.newmodel

import com.galnoro.mome.newimpl.IRegisterModel

class RegisterModel : IRegisterModel {
    override fun doRegister(phone: String, code: String, pwd: String, listener: IRegisterModel.NewRegisterListener) {
    }
}
