package com.galnoro.mome.ui.newlogin

/**
 * Describe：登录界面接口类
 */
interface INewLoginPresenter {
    /**
     * desc   : 微信登录
     */
    fun doWxLogin()

    /**
     * desc   : 获取验证码
     * params : phone 手机号
     */
    fun doRequestCode(phone: String, tag: String)
    /**
     * desc   : 验证码登录
     * params :
     * 1.phone 手机号
     * 2.code  验证码
     */
    fun doPhoneLogin(phone: String, code: String, tag: String)
    /**
     * desc   : 手机号密码登录
     * params :
     * 1.phone 手机号
     * 2.pwd   密码
     */
    fun doPhoneLoginByPwd(phone: String, pwd: String, tag: String)
}
