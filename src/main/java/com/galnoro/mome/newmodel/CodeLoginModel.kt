/*
 * Handles login by verification code. One call asks the server to send a code to a phone, and the
 * other checks a phone and code pair. Both run on an IO thread and report on the main thread
 * through the listener. A successful check of an existing user stores the returned access token on
 * the application instance.
 */
package com.galnoro.mome.newmodel

import com.galnoro.mome.MoMeApplication
import com.galnoro.mome.newimpl.ICodeLoginModel
import com.galnoro.mome.newservice.RetrofitFactory
import org.json.JSONObject
import retrofit2.Response
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class CodeLoginModel : ICodeLoginModel {
    /**
     * Reports (valid, existing user): a new user gives (true, false), and an existing one gives
     * (true, true) plus a stored token.
     */
    override fun doInspectCode(phone: String, code: String, listener: ICodeLoginModel.CodeLoginListener) {
        RetrofitFactory.service.doInspectCode(phone, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Response<Any>> {
                    override fun call(response: Response<Any>?) {
                        // A null response throws and ends in the error action, which gives (false,
                        // false).
                        if (response == null) throw NullPointerException()
                        if (response.isSuccessful) {
                            val json = JSONObject(response.body().toString())
                            if (json.getBoolean("new_user")) {
                                listener.inspectValues(true, false)
                            } else {
                                val accessToken = json.getString("access_token")
                                listener.inspectValues(true, true)
                                // The token is set only after inspectValues(true, true) has
                                // returned, so the listener runs before the token is stored.
                                MoMeApplication.instance.access_token = accessToken
                            }
                        } else {
                            // A non-2xx status gives (false, false), as do a failed call and a
                            // reply without those keys (through onError).
                            listener.inspectValues(false, false)
                        }
                    }

                }, Action1<Throwable> { listener.inspectValues(false, false) })
    }

    /**
     * Only the status decides which of the two messages reaches codeValues, and the body is not
     * read.
     */
    override fun doRequestCode(phone: String, listener: ICodeLoginModel.CodeLoginListener) {
        RetrofitFactory.service.doRequestCode(phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Response<Any>> {
                    override fun call(response: Response<Any>?) {
                        if (response == null) throw NullPointerException()
                        if (response.isSuccessful) {
                            listener.codeValues("发送成功")
                        } else {
                            listener.codeValues("发送失败")
                        }
                    }
                }, Action1<Throwable> { listener.codeValues("发送失败") })
    }
}
