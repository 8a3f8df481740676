/*
 * Posts a phone number and password as phone and passwd to the login path through PostTask's RAW
 * upload. login creates the task, starts it with execute and returns it.
 */
package com.galnoro.mome.server

import com.google.gson.JsonObject

import java.io.DataOutputStream
import java.io.IOException

/**
 * Login task
 * The body is JSON alone (RAW), with no form boundary after it.
 */
class LoginPhonePwdTask(callback: OnPost?) : PostTask(callback, dataType = DataType.RAW) {
    companion object {
        fun login(callback: OnPost?, phone: String, password: String): LoginPhonePwdTask {
            val t = LoginPhonePwdTask(callback)
            t.execute(phone, password)
            return t
        }
    }

    override fun subUrl(): String = "login"

    @Throws(IOException::class)
    override fun upload(ws: DataOutputStream, vararg params:Any) {
        // Index 0 is phone and index 1 is password, as login passes them; fewer values or
        // non-String values throw here.
        val phone = params[0] as String
        val passwd = params[1] as String

        val obj = JsonObject()
        obj.addProperty("phone", phone)
        obj.addProperty("passwd", passwd)

        uploadJson(ws, obj)
    }
}
