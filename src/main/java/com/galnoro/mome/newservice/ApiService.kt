/*
 * Declares the Retrofit endpoints for sending and checking phone codes, password login, WeChat
 * login and multipart activity creation. Each call returns an RxJava Observable of the raw
 * Response, so callers read the status and body themselves with no typed model.
 */
package com.galnoro.mome.newservice

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import rx.Observable

interface ApiService {
    @GET("sendcode/{phone}")
    fun doRequestCode(@Path("phone") phone: String): Observable<Response<Any>>

    @GET("checkcode/{phone}/{code}")
    fun doInspectCode(@Path("phone") phone: String, @Path("code") code: String): Observable<Response<Any>>

    @FormUrlEncoded
    @POST("login")
    fun doLoginForAccount(@Field("Phone") phone: String, @Field("Passwd")passwd: String): Observable<Response<Any>>

    @Multipart
    @POST("activity")
    fun doCreateActive(@Header("Authorization") token: String,
                       @Part("activity_name") activity_name: RequestBody,
                       @Part("mark") mark: RequestBody,
                       @Part file: MultipartBody.Part): Observable<Response<Any>>

    /**
     * The leading slash makes Retrofit resolve this path from the host root, so any path segment
     * in the base URL is dropped for this call only.
     */
    @GET("/login/wechat/{code}")
    fun doLoginForWx(@Path("code") code: String): Observable<Response<Any>>
}
