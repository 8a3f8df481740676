/*
 * Wraps server request tasks in callback-style functions. Each function builds a task with an
 * anonymous listener that forwards results to the caller's lambdas, then calls execute().
 * getActivityDetail chains into getSetting, so its success callback only fires after a second
 * request. The detail, share and grant calls pass the application's access token, while the three
 * setting calls pass none.
 */
package com.galnoro.mome.server

import com.galnoro.model.Activity
import com.galnoro.mome.MoMeApplication

object MoMeApiManager {

    fun getActivityDetail(activityId: String, onSuccess: (Activity) -> Unit, onFailed: () -> Unit) {
        ActivityDetailTask(object : ActivityDetailTask.OnActivityDetail {
            override fun onDetail(activity: Activity?) {
                // A null activity without a server error is reported through onFailed, the same as
                // onError.
                if (activity != null) {
                    // Enrich the activity with its provider/host setting; still succeed if that lookup fails
                    getSetting(activityId, {
                        provider, host ->
                        activity.provider = provider
                        activity.host = host
                        onSuccess(activity)
                    }, {
                        onSuccess(activity)
                    })
                } else {
                    onFailed.invoke()
                }
            }

            // The error code and message are dropped, so callers only learn that the request
            // failed.
            override fun onError(code: Int, info: String?) {
                onFailed.invoke()
            }
        }, MoMeApplication.instance.access_token, activityId).execute()
    }


    fun getSetting(activityId: String, onSuccess: (String, String) -> Unit, onFailed: () -> Unit) {
        GetSettingTask(object : GetSettingTask.OnSettingGot {
            override fun onGot(provider: String, host: String) {
                onSuccess(provider, host)
            }

            override fun onError(code: Int) {
                onFailed.invoke()
            }
        }, activityId).execute()
    }


    fun shareActivity(activityId: String, onSuccess: (String, Int) -> Unit, onFailed: () -> Unit) {
        ActivityShareTask(object : ActivityShareTask.OnActivityShared {
            override fun onShared(activityCode: String, expiresIn: Int) {
                onSuccess(activityCode, expiresIn)
            }

            override fun onError(code: Int) {
                onFailed.invoke()
            }
        }, MoMeApplication.instance.access_token, activityId).execute()
    }


    /**
     * Unlike the other calls, failures here hand the caller a readable message built from the
     * server's info and code.
     */
    fun grantActivity(activityCode: String, onSuccess: (String) -> Unit, onFailed: (String) -> Unit) {
        ActivityGrantTask(object : ActivityGrantTask.OnActivityGrant {
            override fun onGrant(info: String) {
                onSuccess(info)
            }

            override fun onError(code: Int, info: String?) {
                // For example, info "expired" with code 3 gives "expired (3)". A negative code
                // passes only the info, and a null info becomes "null".
                if (code >= 0)
                    onFailed("$info ($code)")
                else
                    onFailed(info.toString())
            }
        }, MoMeApplication.instance.access_token, activityCode).execute()
    }


    /**
     * The request values go to execute() instead of the task constructor, unlike the other tasks
     * here.
     */
    fun addCameraSetting(activityId: String, position: Int, deviceId: String, onSuccess: () -> Unit, onFailed: () -> Unit) {
        AddCameraSettingTask(object : AddCameraSettingTask.OnCameraSet {
            override fun onSet() {
                onSuccess()
            }

            override fun onError(code: Int) {
                onFailed.invoke()
            }
        }).execute(activityId, position, deviceId)
    }


    fun getCameraSetting(activityId: String, onSuccess: (Int?, Int?) -> Unit, onFailed: () -> Unit) {
        GetCameraSettingTask(object : GetCameraSettingTask.OnSettingGot {
            // Either value may be null and is forwarded unchanged, so callers must handle a
            // missing position or amount.
            override fun onGot(pos: Int?, amount: Int?) {
                onSuccess(pos, amount)
            }

            override fun onError(code: Int) {
                onFailed.invoke()
            }
        }, activityId).execute()
    }

}
