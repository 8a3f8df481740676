/*
 * Retrofit endpoint that asks the server to send a code to the given phone number.
 */
package com.galnoro.mome

import retrofit2.http.GET
import retrofit2.http.Path
import rx.Observable

interface ApiService {
    @GET("sendcode/{phone}")
    fun doRequestCode(@Path("phone") phone: String ): Observable<String>
}
