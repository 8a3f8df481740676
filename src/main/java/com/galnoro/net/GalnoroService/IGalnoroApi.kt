/*
 * Declares the service's HTTP endpoints for Retrofit. Each method pairs a verb and path with how
 * its arguments are sent: as a JSON body from a model object, as a prebuilt RequestBody, or as URL
 * query parameters. Each also names the response model that the converters decode into. GalnoroApi
 * creates the implementation from this interface and calls it, and each returned Call sends
 * nothing until it is executed or enqueued.
 */
package com.galnoro.net.GalnoroService

import com.galnoro.net.GalnoroService.model.ApkVersionRequest
import com.galnoro.net.GalnoroService.model.ApkVersionResponse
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

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Every path starts with a slash, so Retrofit resolves it from the host root of the base URL and
 * drops any path segment that the base URL carries.
 */
interface IGalnoroApi {

    /**
     * The body is a prebuilt RequestBody, which Retrofit passes through without any converter. Its
     * JSON keys are assembled in GalnoroApi.createTasks.
     */
    @Headers("Content-Type: application/json")
    @POST("/task/task_create")
    fun createTasks(@Body body: RequestBody): Call<TasksResponse>

    /**
     * TaskUpdateRequest and the other model bodies are serialized by the converter factories
     * registered in GalnoroApi, which are tried in the order they were registered.
     */
    @Headers("Content-Type: application/json")
    @POST("/task/task_update")
    fun updateTask(@Body body: TaskUpdateRequest): Call<TasksResponse>

    /**
     * The only endpoint with neither a Content-Type header nor any parameters; the response is
     * decoded into VersionDataResponse.
     */
    @GET("/system/version")
    fun getVersion(): Call<VersionDataResponse>

    @Headers("Content-Type: application/json")
    @POST("/account/login")
    fun login(@Body body: LoginRequest): Call<LoginResponse>

    @Headers("Content-Type: application/json")
    @GET("/site/v2/device_reconnect")
    fun deviceReconnect(
        @Query("deviceId") deviceId: String
    ): Call<DeviceReconnect>

    /**
     * The response is a top-level JSON array, hence Array<SitesResponse>.
     */
    @Headers("Content-Type: application/json")
    @GET("/account/v2/getSites")
    fun getSites(
        @Query("account") account: String,
        @Query("access_token") access_token: String,
        @Query("type") type: String
    ): Call<Array<SitesResponse>>

    @Headers("Content-Type: application/json")
    @POST("/system/get_apk_version")
    fun getApkVersion(@Body body: ApkVersionRequest): Call<ApkVersionResponse>

    @Headers("Content-Type: application/json")
    @POST("/system/save_apk_version")
    fun saveApkVersion(@Body data: SaveApkVersionRequest): Call<ApkVersionResponse>

    @Headers("Content-Type: application/json")
    @GET("/site/v2/prebind")
    fun prebind(
        @Query("siteId") siteId: String,
        @Query("role") role: String,
        @Query("position") position: String,
        @Query("access_token") access_token: String
    ): Call<prebindResponse>

    @Headers("Content-Type: application/json")
    @GET("/site/v2/bind")
    fun binding(
        @Query("siteId") siteId: String,
        @Query("deviceId") deviceId: String,
        @Query("role") role: String,
        @Query("position") position: String,
        @Query("access_token") access_token: String,
        @Query("type") type: String
    ): Call<ObjectResponse>


    /**
     * The body is a SiteCameraSettingRequest with the camera fields nested inside it, as built in
     * GalnoroApi.add_CameraSetting.
     */
    @Headers("Content-Type: application/json")
    @POST("/site/add_camera_setting")
    fun add_CameraSetting(@Body data: SiteCameraSettingRequest): Call<ObjectResponse>

    @Headers("Content-Type: application/json")
    @POST("/task/update_status")
    fun updateTaskStatus(@Body data: TasksUpdateStatusRequest): Call<TasksResponse>

    @Headers("Content-Type: application/json")
    @POST("/task/get_status")
    fun getTaskStatus(@Body data: TasksGetStatusRequest): Call<TasksGetStatusResponse>

    @Headers("Content-Type: application/json")
    @GET("/site/v2/get_deviceConfig")
    fun get_deviceConfig(
        @Query("siteId") siteId: String
    ): Call<DeviceConfigResponse>

    /**
     * The token key here is accessToken, while getSites, prebind and binding use access_token;
     * renaming either one changes the key the server receives.
     */
    @Headers("Content-Type: application/json")
    @GET("/account/v2/get_siteIds")
    fun getSiteIds(
        @Query("accessToken") accessToken: String
    ): Call<GetSiteIdsReponse>

}
