/*
 * Builds and caches the single ApiService that the app's network calls go through. The service
 * getter creates a Retrofit instance on first access, using an OkHttp client with one logging
 * interceptor, the RxJava call adapter and a Gson converter. Every later access returns the same
 * cached instance.
 */
package com.galnoro.mome.newservice

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitFactory{

    companion object {

        /**
         * Public and mutable, so code outside the getter can replace or clear the cached service;
         * the getter rebuilds it when it is null.
         */
        var apiService: ApiService? = null

        /**
         * The given interceptor is the client's only interceptor.
         */
        private fun provideOkHttpClient(interceptor: HttpLoggingInterceptor): OkHttpClient {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(interceptor)
            return builder.build()
        }

        private fun provideLoggingInterceptor(): HttpLoggingInterceptor {
            val interceptor = HttpLoggingInterceptor()
            // Nothing is logged: the paths, headers and bodies carry codes, passwords and tokens.
            interceptor.level = HttpLoggingInterceptor.Level.NONE
            return interceptor
        }

        // Lazily builds the shared Retrofit service on first access
        val service: ApiService
            get() {
                // The null check holds no lock.
                if (apiService == null) {
                    val retrofit = Retrofit.Builder()
                            .baseUrl(System.getProperty("mome.retrofit", "https://service.example/"))
                            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                            .client(provideOkHttpClient(provideLoggingInterceptor()))
                            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
                            .build()
                    apiService = retrofit.create(ApiService::class.java)
                }
                // Cannot be null here, because the branch above assigns it whenever it was null.
                return apiService!!
            }
    }
}
