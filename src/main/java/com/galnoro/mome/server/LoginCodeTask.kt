/*
 * Posts a phone number and a login code to the login/code path through PostTask's RAW JSON upload.
 * login builds the task, starts it with execute and returns it so the caller keeps a handle.
 */
package com.galnoro.mome.server

import com.google.gson.JsonObject

import java.io.DataOutputStream
import java.io.IOException

/**
 * Login task
 * The body is JSON alone (RAW), with no form boundary after it.
 */
class LoginCodeTask(callback: OnPost?) : PostTask(callback, dataType = DataType.RAW) {
    companion object {
        fun login(callback: OnPost?, phone: String, code: String): LoginCodeTask {
            val t = LoginCodeTask(callback)
            t.execute(phone, code)
            return t
        }
    }

    override fun subUrl(): String = "login/code"

    @Throws(IOException::class)
    override fun upload(ws: DataOutputStream, vararg params:Any) {
        // Arguments come in the order login passes them to execute: index 0 phone, index 1 code.
        val phone = params[0] as String
        val code = params[1] as String

        val obj = JsonObject()
        obj.addProperty("phone", phone)
        obj.addProperty("code", code)

        uploadJson(ws, obj)
    }
}
