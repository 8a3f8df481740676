/*
 * Builds a Retrofit client against GalnoroServer.server and offers typed wrappers that turn plain
 * arguments into what IGalnoroApi expects: model request objects, URL query parameters, or a
 * hand-built JSON body. A caller's arguments go into a model object (a Gson JsonObject for
 * createTasks, fields pulled from an org.json JSONObject for saveApkVersion), then into the
 * matching IGalnoroApi method, whose Call is handed back. The only state is the Retrofit proxy
 * made in init, one per instance. The wrappers don't depend on each other and may be called in any
 * order. Most of them log their inputs or the Call through android.util.Log.
 */
package com.galnoro.net.GalnoroService

import android.util.Log

import com.google.gson.JsonObject
import com.galnoro.net.GalnoroService.model.ApkVersionRequest
import com.galnoro.net.GalnoroService.model.ApkVersionResponse
import com.galnoro.net.GalnoroService.model.CameraSettingRequest
import com.galnoro.net.GalnoroService.model.DeviceConfigResponse
import com.galnoro.net.GalnoroService.model.DeviceReconnect
import com.galnoro.net.GalnoroService.model.GetSiteIdsReponse
import com.galnoro.net.GalnoroService.model.LoginRequest
import com.galnoro.net.GalnoroService.model.LoginResponse
import com.galnoro.net.GalnoroService.model.ObjectResponse
import com.galnoro.net.GalnoroService.model.SaveApkVersionRequest
import com.galnoro.net.GalnoroService.model.SiteCameraSettingRequest
import com.galnoro.net.GalnoroService.model.SitesResponse
import com.galnoro.net.GalnoroService.model.TaskUpdateRequest
import com.galnoro.net.GalnoroService.model.TasksGetStatusRequest
import com.galnoro.net.GalnoroService.model.TasksGetStatusResponse
import com.galnoro.net.GalnoroService.model.TasksResponse
import com.galnoro.net.GalnoroService.model.TasksUpdateStatusRequest
import com.galnoro.net.GalnoroService.model.VersionDataResponse
import com.galnoro.net.GalnoroService.model.prebindResponse

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Wraps IGalnoroApi by turning flat arguments into request bodies. Every method returns the Call
 * unexecuted.
 */
class GalnoroApi {
    /**
     * Log tag taken from the class's simple name, so every log line from these wrappers is tagged
     * GalnoroApi.
     */
    private val TAG: String = GalnoroApi::class.java.simpleName
    /**
     * Retrofit-generated implementation of IGalnoroApi, created in init and used by every wrapper;
     * it is the instance's only state besides TAG.
     */
    private val galnoroApi: IGalnoroApi
    /**
     * The base URL is read once here, so changing GalnoroServer.server later has no effect on an
     * existing instance.
     */
    init {
        // Retrofit asks converter factories in the order they were added, so Moshi gets the first
        // chance to convert each request and response model, and Gson handles only types that
        // Moshi declines.
        val retrofit = Retrofit.Builder()
            .baseUrl(GalnoroServer.server)
            .addConverterFactory(MoshiConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        // Retrofit parses each method's annotations on that method's first invocation, not here,
        // so a bad annotation in IGalnoroApi shows up when the method is first called.
        galnoroApi = retrofit.create(IGalnoroApi::class.java)
    }

    fun getVersion(): retrofit2.Call<VersionDataResponse>{
        var call = galnoroApi.getVersion()
        Log.d(TAG, call.toString())
        return call
    }

    /**
     * uid and pwd travel in the JSON body built from LoginRequest, not in the URL.
     */
    fun login(uid: String, pwd: String): retrofit2.Call<LoginResponse> {
        var loginRequest: LoginRequest = LoginRequest(uid, pwd)
        var call = galnoroApi.login(loginRequest)
        Log.d(TAG, "login=" + call.toString())
        return call
    }

    @Throws(Exception::class)
    fun deviceReconnect(deviceId: String): retrofit2.Call<DeviceReconnect> {
        var call = galnoroApi.deviceReconnect(deviceId)
        Log.d(TAG, "deviceReconnect=" + call.toString())
        return call
    }
    /**
     * All three values, access_token included, are sent as URL query parameters, and the response
     * is decoded as a JSON array of SitesResponse.
     */
    fun getSites(account: String, access_token: String, type: String): retrofit2.Call<Array<SitesResponse>> {
        var call = galnoroApi.getSites(account, access_token, type)
        Log.d(TAG, "getSites=" + call.toString())
        return call
    }
    fun createTasks(
        type: String,
        activityId: String,
        siteId: String,
        taskId: String,
        cameraNum: Int,
        triggerBy: String,
        mode: String,
        fileKey: String,
        cutConfigs: JsonObject,
        version: String,
        accessToken: String
    ): retrofit2.Call<TasksResponse>{
        // The body is built key by key rather than from a model class, so these keys are exactly
        // what the server receives; cutConfigs goes under the lowercase key cutconfigs, unlike its
        // parameter name.
        var jsonObj: JsonObject = JsonObject()
        jsonObj.addProperty("type", type)
        jsonObj.addProperty("activityId", activityId)
        jsonObj.addProperty("siteId", siteId)
        jsonObj.addProperty("taskId", taskId)
        jsonObj.addProperty("cameraNum", cameraNum)
        jsonObj.addProperty("accessToken", accessToken)
        jsonObj.addProperty("triggerBy", triggerBy)
        jsonObj.addProperty("mode", mode)
        jsonObj.addProperty("fileKey", fileKey)
        jsonObj.add("cutconfigs", cutConfigs)
        jsonObj.addProperty("version", version)
        // The JsonObject is turned into a string once here, so later changes the caller makes to
        // cutConfigs don't change this body; with no charset in the media type, OkHttp encodes the
        // string as UTF-8.
        var requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObj.toString())
        var call = galnoroApi.createTasks(requestBody)
        Log.d(TAG, call.toString())
        return call
    }

    fun updateTask(
        type: String,
        siteId: String,
        taskId: String,
        fileName1: String,
        fileName2: String,
        fileName3: String,
        state: String,
        accessToken: String
    ) : retrofit2.Call<TasksResponse>
    {
        var call: retrofit2.Call<TasksResponse>? = null

        try {
            // The arguments are positional, so their order must match the TaskUpdateRequest
            // constructor; swapping fileName1 to fileName3 would still compile and put the names
            // in the wrong fields.
            var taskUpdateRequest: TaskUpdateRequest = TaskUpdateRequest(
                type, siteId, taskId, fileName1, fileName2, fileName3, state, accessToken
            )
            call = galnoroApi.updateTask(taskUpdateRequest)
            Log.d(TAG, call.toString())
        }
        catch (e: Exception) {
            Log.e(TAG, e.toString())
            throw e
        }
        // If building the request or the call throws, the exception is logged and rethrown, so
        // call is set here.
        return call!!
    }

    fun getApkVersion (type: String, subType: String) : retrofit2.Call<ApkVersionResponse> {

        Log.i(TAG, "type=" + type + ", subType=" + subType)
        var request = ApkVersionRequest(type, subType)
        return galnoroApi.getApkVersion(request)
    }

    /**
     * getString throws JSONException when a key is missing, so the first absent key among siteId,
     * deviceId, role and apkVersion stops the method before any request is built; siteId is read
     * twice, once for the log line.
     */
    @Throws(JSONException::class)
    fun saveApkVersion(data: JSONObject): retrofit2.Call<ApkVersionResponse> {
        Log.i(TAG, "saveApkVersion=" + data.getString("siteId"))
        var siteId: String = data.getString("siteId")
        var deviceId: String = data.getString("deviceId")
        var role: String = data.getString("role")
        var apkVersion: String = data.getString("apkVersion")

        var request = SaveApkVersionRequest(siteId, deviceId, role, apkVersion)
        return galnoroApi.saveApkVersion(request)
    }

    /**
     * Every argument, access_token included, is sent as a URL query parameter rather than in a
     * body.
     */
    fun binding(siteId: String,
                deviceId: String,
                role: String,
                position: String,
                access_token: String,
                type: String
    ): retrofit2.Call<ObjectResponse> {
        Log.i(TAG, "binding deviceId=" + deviceId)
        var call = galnoroApi.binding(siteId, deviceId, role, position, access_token, type)
        Log.d(TAG, "binding result=" + call.toString())
        return call
    }

    /**
     * Uses the same query-parameter scheme as binding, but without deviceId and type.
     */
    fun prebind(siteId: String,
                role: String,
                position: String,
                access_token: String
    ): retrofit2.Call<prebindResponse> {
        var call = galnoroApi.prebind(siteId, role, position, access_token)
        Log.d(TAG, "prebind result=" + call.toString())
        return call
    }

    fun add_CameraSetting(siteId: String,
                          role: String,
                          position: String,
                          rotation: String,
                          scale: String
    ): retrofit2.Call<ObjectResponse> {
        Log.i(TAG, "add_CameraSetting siteId=" + siteId)
        Log.i(TAG, "add_CameraSetting role=" + role)
        Log.i(TAG, "add_CameraSetting position=" + position)
        Log.i(TAG, "add_CameraSetting rotation=" + rotation)
        Log.i(TAG, "add_CameraSetting scale=" + scale)
        // Only siteId sits at the top level of the body; role, position, rotation and scale are
        // nested in this CameraSettingRequest inside it.
        var cameraSettingRequest: CameraSettingRequest = CameraSettingRequest(
            role, position, rotation, scale
        )
        var siteCameraSettingRequest: SiteCameraSettingRequest = SiteCameraSettingRequest(
            siteId, cameraSettingRequest
        )

        return galnoroApi.add_CameraSetting(siteCameraSettingRequest)
    }

    fun updateTaskStatus(taskId: String,
                          role: String,
                          position: String,
                          shift: String,
                          msg: String
    ): retrofit2.Call<TasksResponse> {
        Log.i(TAG, "updateTaskStatus taskId=" + taskId)
        Log.i(TAG, "updateTaskStatus role=" + role)
        Log.i(TAG, "updateTaskStatus position=" + position)
        Log.i(TAG, "updateTaskStatus msg=" + msg)
        // Positional arguments must stay in the constructor's order: taskId, role, position,
        // shift, msg; shift is sent but not logged.
        var tasksUpdateStatusRequest: TasksUpdateStatusRequest = TasksUpdateStatusRequest(
            taskId, role, position, shift, msg)

        return galnoroApi.updateTaskStatus(tasksUpdateStatusRequest)
    }

    fun getTaskStatus(taskId: String): retrofit2.Call<TasksGetStatusResponse> {
        Log.i(TAG, "getTaskStatus taskId=" + taskId)
        var tasksGetStatusRequest: TasksGetStatusRequest = TasksGetStatusRequest(
            taskId)

        return galnoroApi.getTaskStatus(tasksGetStatusRequest)
    }

    /**
     * Plain pass-through with no logging; siteId becomes a query parameter.
     */
    fun get_deviceConfig(siteId: String): retrofit2.Call<DeviceConfigResponse> {
        return galnoroApi.get_deviceConfig(siteId)
    }

    /**
     * Pass-through with no logging; the token is sent under the query key accessToken.
     */
    fun getSiteIds(accessToken: String): retrofit2.Call<GetSiteIdsReponse> {
        return galnoroApi.getSiteIds(accessToken)
    }
}
