/*
 * Login view contract; loginValues receives a result message and a login flag.
 */
package com.galnoro.mome.newimpl

interface IAccountLogin {

    fun init()
    fun accountLogin()
    fun codeLogin()
    fun thirdLogin()
    fun selectPhoneArea()
    fun lookAgreement()
    fun loginValues(value: String, isLogin: Boolean)

}
