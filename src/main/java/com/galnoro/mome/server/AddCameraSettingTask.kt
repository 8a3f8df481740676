/*
 * Posts a raw JSON body to the IVA server that ties a device to a camera position within an
 * activity. It then reports either plain success or an error code. The OnCameraSet constructor
 * hands the task to setCallBack, so the overrides below receive the results and forward them to
 * the listener.
 */
package com.galnoro.mome.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.io.DataOutputStream

class AddCameraSettingTask : PostTask, OnPost {
    override fun onUploadFinished() {
    }

    private var mOnCameraSet: OnCameraSet? = null

    constructor(l: OnCameraSet) : this(null) {
        super.setCallBack(this)
        mOnCameraSet = l
    }

    constructor(listener: OnPost?) : super(listener, serverType = PostTask.ServerType.IVA, dataType = PostTask.DataType.RAW)

    override fun subUrl() = "activity/add_camera_setting"

    /**
     * Params must come in the order activity id (String), position (Int), device id (String); any
     * other type fails the cast.
     */
    override fun upload(ws: DataOutputStream, vararg params: Any) {
        val activityId = params[0] as String
        val cameraPosition = params[1] as Int
        val deviceId = params[2] as String
        val data = JsonObject()
        data.addProperty("activity_id", activityId)
        data.addProperty("position", cameraPosition)
        // GetCameraSettingTask looks up this same deviceId key to find the local device's
        // position.
        data.addProperty("deviceId", deviceId)

        uploadJson(ws, data)
    }

    override fun onUploadSuccess(result: JsonElement) {
        val settingResult = result.asJsonObject
        // Only a description of exactly "ok" counts as success; anything else reports -1, the same
        // code onUploadFailed uses.
        if(settingResult.has("description") && settingResult["description"].asString == "ok"){
            mOnCameraSet?.onSet()
        }else{
            mOnCameraSet?.onError(-1)
        }
    }

    override fun onUploadError(errorCode: Int, msg: String, info: String) {
        mOnCameraSet?.onError(errorCode)
    }

    override fun onUploadFailed(result: JsonElement) {
        mOnCameraSet?.onError(-1)
    }

    interface OnCameraSet{
        fun onSet()
        fun onError(code: Int)
    }
}
