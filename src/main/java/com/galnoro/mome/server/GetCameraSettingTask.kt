/*
 * Fetches an activity's camera setup from the IVA server and works out where this device sits in
 * it. The OnSettingGot constructor hands the task to setCallBack, so the parsed position and
 * camera count, or an error code, reach the listener.
 */
package com.galnoro.mome.server

import com.google.gson.JsonElement
import com.galnoro.device.StatusCollector

class GetCameraSettingTask(listener: OnPost?, private val mActivityId: String) : GetTask(listener, ServerType.IVA), OnPost {
    override fun onUploadFinished() {
    }
    override fun subUrl() = "activity/camera_setting?activity_id="+mActivityId

    private var mOnSettingGot: OnSettingGot? = null

    constructor(l: OnSettingGot, activityId: String) : this(null, activityId) {
        super.setCallBack(this)
        mOnSettingGot = l
    }

    override fun onUploadSuccess(result: JsonElement) {
        val settingData = result.asJsonObject["result"].asJsonObject
        // If either the count or the camera list is missing, both values are reported as null.
        if(!settingData.has("camera_count") || !settingData.has("cameras")){
            mOnSettingGot?.onGot(null, null)
        }else{
            val deviceId = StatusCollector.deviceId
            val amount = settingData["camera_count"].asInt
            val cameras = settingData["cameras"].asJsonArray
            // The first camera whose deviceId matches wins. For example, with cameras
            // [{deviceId:"a",position:2}] and device "a", position is 2 and amount is
            // camera_count. With no match, position is null.
            val camera = cameras.firstOrNull {
                it.asJsonObject["deviceId"].asString == deviceId
            }

            val position = camera?.asJsonObject?.get("position")?.asInt
            mOnSettingGot?.onGot(position, amount)
        }
    }

    override fun onUploadError(errorCode: Int, msg: String, info: String) {
        mOnSettingGot?.onError(errorCode)
    }

    override fun onUploadFailed(result: JsonElement) {
        mOnSettingGot?.onError(-1)
    }

    interface OnSettingGot{
        fun onGot(pos: Int?, amount: Int?)
        fun onError(code: Int)
    }
}
