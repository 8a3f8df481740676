/*
 * Fetches one activity's detail with a GET to activity/detail/{id}, authorised by a bearer token.
 * With the listener constructor the task registers itself as its own OnPost callback, so responses
 * come back to its overrides. A success parses the activity, stores any cut configurations in
 * ConfigManager and passes the activity on, and errors are forwarded with a code and message.
 */
package com.galnoro.mome.server

import com.google.gson.JsonElement
import com.galnoro.model.Activity
import com.galnoro.mome.ConfigManager

class ActivityDetailTask : GetTask, OnPost {
    private val token: String
    private val activityId: String

    private var mOnActivityDetail: OnActivityDetail? = null

    constructor(callback: OnPost?, token: String, activityId: String) : super(callback) {
        this.token = token
        this.activityId = activityId
    }
    /**
     * Delegates with a null callback, then points the base class at this object so the overrides
     * below receive the results.
     */
    constructor(l: OnActivityDetail, token: String, activityId: String) : this(null, token, activityId) {
        super.setCallBack(this)
        mOnActivityDetail = l
    }

    override fun subUrl(): String {
        return "activity/detail/$activityId"
    }

    override fun extraHeaders(): Map<String, String> {
        val map = HashMap<String, String>()
        map.put("Authorization", "Bearer $token")
        return map
    }

    override fun onUploadSuccess(result: JsonElement) {
        val jObj = result.asJsonObject
        val activity = Activity.generate(jObj)

        // ConfigManager changes only when "cutconfigs" is present and is an array.
        if (jObj.has("cutconfigs") && jObj.get("cutconfigs").isJsonArray) {
            val configs = jObj.get("cutconfigs").asJsonArray
            ConfigManager.setItems(configs)
        }

        mOnActivityDetail?.onDetail(activity)
    }

    override fun onUploadFinished() {

    }

    override fun onUploadError(errorCode: Int, msg: String, info: String) {
        // A blank info, or one that is the literal two-character quoted empty string, falls back
        // to msg.
        val errorInfo = if (info.isBlank() || info == "\"\"") msg else info
        mOnActivityDetail?.onError(errorCode, errorInfo)
    }

    override fun onUploadFailed(result: JsonElement) {
        // A failed response carries no usable message, so the listener gets code -1 and null.
        mOnActivityDetail?.onError(-1, null)
    }

    interface OnActivityDetail {
        fun onDetail(activity: Activity?)
        fun onError(code: Int, info: String?)
    }
}
