/*
 * Asks the server to add a partner to an activity with a PUT to activity/add_partner/{code},
 * sending only the bearer token header and no body. As with the other tasks, the listener
 * constructor makes the task its own callback. On success the "info" string from the response
 * object goes to the listener, and errors arrive as a code plus message.
 */
package com.galnoro.mome.server

import com.google.gson.JsonElement
import java.io.DataOutputStream

class ActivityGrantTask : PostTask, OnPost {
    private val mToken: String
    private val mCode: String

    private var mOnActivityGrant: OnActivityGrant? = null

    /**
     * Passes "PUT" to PostTask, so the request uses that method rather than the default.
     */
    constructor(callback: OnPost?, token: String, code: String) : super(callback, "PUT") {
        mToken = token
        mCode = code
    }
    constructor(l: OnActivityGrant, token: String, code: String) : this(null, token, code) {
        super.setCallBack(this)
        mOnActivityGrant = l
    }

    override fun subUrl(): String {
        return "activity/add_partner/$mCode"
    }

    override fun extraHeaders(): Map<String, String> {
        val map = HashMap<String, String>()
        map.put("Authorization", "Bearer $mToken")
        return map
    }

    /**
     * Writes nothing, so the request body is empty.
     */
    override fun upload(ws: DataOutputStream, vararg params: Any) {
        //do nothing
    }

    override fun onUploadSuccess(result: JsonElement) {
        // The response must be an object with an "info" field.
        val info = result.asJsonObject.get("info").asString
        mOnActivityGrant?.onGrant(info)
    }

    override fun onUploadFinished() {

    }

    override fun onUploadError(errorCode: Int, msg: String, info: String) {
        // An empty info, blank or the quoted empty string, is replaced by msg.
        val errorInfo = if (info.isBlank() || info == "\"\"") msg else info
        mOnActivityGrant?.onError(errorCode, errorInfo)
    }

    override fun onUploadFailed(result: JsonElement) {
        // Reported as code -1 with no info.
        mOnActivityGrant?.onError(-1, null)
    }

    interface OnActivityGrant {
        fun onGrant(info: String)
        fun onError(code: Int, info: String?)
    }

    companion object {
        private val TAG = ActivityGrantTask::class.java.simpleName
    }
}
