/*
 * Set-password view contract; setPwdValues receives a success flag and a message.
 */
package com.galnoro.mome.newimpl

interface ISetPwd {

    fun init()
    fun doSetPwd()
    fun setPwdValues(isSuccessful: Boolean, msg: String)

}
