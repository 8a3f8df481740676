/*
 * Provides the INewLoginModel that NewLoginPresenter creates; the presenter sends its requests
 * through server tasks rather than through this class.
 */
package com.galnoro.mome.ui.newlogin

class NewLoginModel :INewLoginModel{
    override fun doRequestCode(url: String, listener: INewLoginModel.NewLoginListener) {
    }

    override fun doPhoneLogin(url: String, listener: INewLoginModel.NewLoginListener) {
        TODO("not implemented")
    }

    override fun doWxLogin(listener: INewLoginModel.NewLoginListener) {
        TODO("not implemented")
    }

}
