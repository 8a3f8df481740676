/*
 * Registration view contract; registerValues receives a message and a success flag.
 */
package com.galnoro.mome.newimpl

interface IRegister {

    fun init()
    fun doRegister()
    fun registerValues(values: String, isSuccessful: Boolean)

}
