package com.galnoro.mome.ui.newlogin

/**
 * Describe：设置登录界面数据接口
 */
interface INewLogin {
    /** 生命周期 */
    fun init()
    /** 发送验证码 */
    fun sendCode()
    /** 用户协议 */
    fun lookAgreement()
    /** 切换手机号前缀 */
    fun selectPhoneArea()
    /** 手机号快捷登录 */
    fun loginValues(str: String,
                    isLogin: Boolean)
    /** 账号密码登录 */
    fun accountLogin()
    /** 验证码接值  */
    fun codeValues(str: String)
    /** 第三方登录*/
    fun thirdLogin()
}
