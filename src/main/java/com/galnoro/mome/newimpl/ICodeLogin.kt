/*
 * Code-login view contract; receives code messages and code check results.
 */
package com.galnoro.mome.newimpl

interface ICodeLogin {

    fun init()
    fun inspectMobile()
    fun sendCode()
    fun codeValues(value: String)
    fun inspectValues(isRight: Boolean, isOld: Boolean)

}
