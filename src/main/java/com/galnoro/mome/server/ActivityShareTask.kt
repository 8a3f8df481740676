/*
 * Requests a partner code for one activity using the caller's bearer token, and turns the reply
 * into an activity code and its expiry. Built through the OnActivityShared constructor, the task
 * hands itself to setCallBack, so its own onUpload overrides receive the outcome and pass it on.
 * Built through the primary constructor, those overrides reach no listener.
 */
package com.galnoro.mome.server

import com.google.gson.JsonElement

class ActivityShareTask(callback: OnPost?, private val mToken: String, private val mActivityId: String)
    : GetTask(callback), OnPost {
    override fun onUploadFinished() {
    }

    companion object {
        private val TAG = ActivityShareTask::class.java.simpleName
    }
    private var mOnActivityShared: OnActivityShared? = null

    constructor(l: OnActivityShared, token: String, activityId: String):this(null, token, activityId){
        super.setCallBack(this)
        mOnActivityShared = l
    }

    /**
     * The activity id is appended as the final path segment.
     */
    override fun subUrl() = "activity/partner_code/"+mActivityId

    override fun extraHeaders() : Map<String, String>{
        val headers = HashMap<String, String>()
        headers.put("Authorization", "Bearer $mToken")
        return headers
    }

    override fun onUploadSuccess(result: JsonElement) {
        val activityCode = result.asJsonObject["activity_code"].asString
        val expiresIn = result.asJsonObject["expires_in"].asInt

        mOnActivityShared?.onShared(activityCode, expiresIn)
    }

    override fun onUploadError(errorCode: Int, msg: String, info: String) {
        mOnActivityShared?.onError(errorCode)
    }

    override fun onUploadFailed(result: JsonElement) {
        mOnActivityShared?.onError(-1)
    }

    interface OnActivityShared {
        fun onShared(activityCode: String, expiresIn: Int)
        fun onError(code: Int)
    }
}
