/*
 * Runs two login requests through the shared Retrofit service, one with a code and one with a
 * phone and password. Each request runs on an IO thread and delivers its result on the Android
 * main thread, where it becomes a message and a success flag for the listener.
 */
package com.galnoro.mome.newmodel

import com.galnoro.mome.newimpl.IAccountLoginModel
import com.galnoro.mome.newservice.RetrofitFactory
import retrofit2.Response
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class AccountLoginModel : IAccountLoginModel {
    /**
     * Only the HTTP status decides the outcome, and the response body is never read.
     */
    override fun doWxLogin(code: String, listener: IAccountLoginModel.NewLoginListener) {
        RetrofitFactory.service
                .doLoginForWx(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Response<Any>> {
                    override fun call(result: Response<Any>?) {
                        // A null response throws here, and the subscriber passes that to the error
                        // action, so it also reports failure.
                        if (result == null) throw NullPointerException()
                        // Retrofit counts only HTTP 200–299 as successful. Any other status
                        // arrives here as a Response and becomes a failure, as does a failed call.
                        if (result.isSuccessful) {
                            listener.loginValues("登录成功", true)
                        } else {
                            listener.loginValues("登录失败", false)
                        }
                    }
                }, Action1<Throwable> { listener.loginValues("登录失败", false) })
    }

    /**
     * This follows the same flow as doWxLogin, with a phone and password, and the listener gets
     * true only for a successful status.
     */
    override fun doPhoneLogin(phone: String, pwd: String, listener: IAccountLoginModel.NewLoginListener) {
        RetrofitFactory.service
                .doLoginForAccount(phone, pwd)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Response<Any>> {
                    override fun call(result: Response<Any>?) {
                        if (result == null) throw NullPointerException()
                        if (result.isSuccessful) {
                            listener.loginValues("登录成功", true)
                        } else {
                            listener.loginValues("登录失败", false)
                        }
                    }
                }, Action1<Throwable> { listener.loginValues("登录失败", false) })
    }

}
