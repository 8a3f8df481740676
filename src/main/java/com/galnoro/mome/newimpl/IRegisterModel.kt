/*
 * Registration model contract; the result comes back through NewRegisterListener.registerValues
 * with a message and a flag.
 */
package com.galnoro.mome.newimpl

interface IRegisterModel {

    fun doRegister(phone: String, code: String, pwd: String, listener: NewRegisterListener)

    interface NewRegisterListener {
        fun registerValues(value: String, isLogin: Boolean)
    }
}
