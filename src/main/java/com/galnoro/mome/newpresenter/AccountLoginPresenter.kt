/*
 * Connects the account login view to AccountLoginModel. View requests go to the model with the
 * presenter as listener, and results come back through loginValues to the view.
 */
package com.galnoro.mome.newpresenter

import com.galnoro.mome.newimpl.IAccountLogin
import com.galnoro.mome.newimpl.IAccountLoginModel
import com.galnoro.mome.newimpl.IAccountLoginPresenter
import com.galnoro.mome.newmodel.AccountLoginModel

class AccountLoginPresenter(private var newAccountLogin: IAccountLogin) : IAccountLoginPresenter, IAccountLoginModel.NewLoginListener {


    /**
     * Set in init and never reassigned here, so the safe calls below always reach the model.
     */
    private var accountLoginModel: IAccountLoginModel?

    init {
        accountLoginModel = AccountLoginModel();
    }

    override fun doPhoneLogin(phone: String, pwd: String) {
        accountLoginModel?.doPhoneLogin(phone, pwd, this);
    }

    override fun doWxLogin(code: String) {
        accountLoginModel?.doWxLogin(code, this)
    }

    override fun loginValues(str: String, isLogin: Boolean) {
        newAccountLogin.loginValues(str, isLogin);
    }
}
