/*
 * Passes registration requests to RegisterModel with itself as listener, and forwards any
 * registerValues result to the view.
 */
package com.galnoro.mome.newpresenter

import com.galnoro.mome.newimpl.IRegister
import com.galnoro.mome.newimpl.IRegisterModel
import com.galnoro.mome.newimpl.IRegisterPresenter
import com.galnoro.mome.newmodel.RegisterModel

class RegisterPresenter(private var iRegister: IRegister) : IRegisterPresenter, IRegisterModel.NewRegisterListener {
    override fun registerValues(str: String, isLogin: Boolean) {
        iRegister.registerValues(str, isLogin)
    }

    /**
     * Created with the presenter, so one model instance serves every doRegister call.
     */
    private var newRegisterModel: RegisterModel = RegisterModel()
    override fun doRegister(phone: String, code: String, pwd: String) {
        newRegisterModel.doRegister(phone, code, pwd,this);
    }

}
