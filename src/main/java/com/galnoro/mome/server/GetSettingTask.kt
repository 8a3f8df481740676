/*
 * Reads an activity's stream source settings from the IVA server and hands back their provider and
 * URL. The OnSettingGot constructor hands the task to setCallBack, so parsing happens in
 * onUploadSuccess before the listener is told.
 */
package com.galnoro.mome.server

import com.google.gson.JsonElement

class GetSettingTask(listener: OnPost?, private val mActivityId: String) : GetTask(listener, ServerType.IVA), OnPost {
    override fun onUploadFinished() {
    }
    override fun subUrl() = "activity/setting?activity_id="+mActivityId

    private var mOnSettingGot: OnSettingGot? = null

    constructor(l: OnSettingGot, activityId: String) : this(null, activityId) {
        super.setCallBack(this)
        mOnSettingGot = l
    }

    override fun onUploadSuccess(result: JsonElement) {
        val settingData = result.asJsonObject["result"].asJsonObject
        // If any level is missing (settings, src, provider or url), two empty strings are
        // reported, so the listener cannot tell which part was absent. Error codes arrive only
        // through onUploadError and onUploadFailed.
        if(!settingData.has("settings")){
            mOnSettingGot?.onGot("", "")
        }else{
            val settings = settingData["settings"].asJsonObject
            if(!settings.has("src")){
                mOnSettingGot?.onGot("", "")
            }else{
                val src = settings["src"].asJsonObject
                if(src.has("provider") && src.has("url")) {
                    val provider = src["provider"].asString
                    // The url field is delivered as the host argument.
                    val host = src["url"].asString

                    mOnSettingGot?.onGot(provider, host)
                }else{
                    mOnSettingGot?.onGot("", "")
                }
            }

        }
    }

    override fun onUploadError(errorCode: Int, msg: String, info: String) {
        mOnSettingGot?.onError(errorCode)
    }

    override fun onUploadFailed(result: JsonElement) {
        mOnSettingGot?.onError(-1)
    }

    interface OnSettingGot{
        fun onGot(provider: String, host: String)
        fun onError(code: Int)
    }
}
