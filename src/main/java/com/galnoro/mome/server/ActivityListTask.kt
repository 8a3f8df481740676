/*
 * Loads the user's activities with a bearer-token GET to activity/list. The companion get method
 * records a shared start time, builds the task with its listener and executes it. On success, the
 * task logs the elapsed time, turns each JSON element into an Activity and hands the list to the
 * listener. Errors reach the listener as a code only.
 */
package com.galnoro.mome.server

import android.util.Log
import com.google.gson.JsonElement
import com.galnoro.model.Activity

class ActivityListTask : GetTask, OnPost {
    private val mToken: String

    private var mOnActivityList: OnActivityList? = null

    constructor(callback: OnPost?, token: String) : super(callback) {
        mToken = token
    }
    constructor(l: OnActivityList, token: String) : this(null, token) {
        super.setCallBack(this)
        mOnActivityList = l
    }

    override fun subUrl(): String {
        return "activity/list"
    }

    override fun extraHeaders(): Map<String, String> {
        val map = HashMap<String, String>()
        map.put("Authorization", "Bearer $mToken")
        return map
    }

    override fun onUploadSuccess(result: JsonElement) {
        // startTime is shared and set by get(). The logged time is measured from the latest get()
        // call, not necessarily from this task's start.
        Log.d(TAG, "GetActivityList: " + (System.currentTimeMillis() - startTime))
        val list = ArrayList<Activity>()
        // The response must be a JSON array of objects, and entries for which Activity.generate
        // returns null are dropped, so the list can be shorter than the array.
        result.asJsonArray.forEach { jEle ->
            val jObj = jEle.asJsonObject
            val activity = Activity.generate(jObj)
            if (activity != null) list.add(activity)
        }

        mOnActivityList?.onList(list)
    }

    override fun onUploadFinished() {

    }

    override fun onUploadError(errorCode: Int, msg: String, info: String) {
        // Only the code is passed on; msg and info are discarded.
        mOnActivityList?.onError(errorCode)
    }

    override fun onUploadFailed(result: JsonElement) {
        // A failed response is reported as code -1.
        mOnActivityList?.onError(-1)
    }

    interface OnActivityList {
        fun onList(list: List<Activity>)
        fun onError(code: Int)
    }

    companion object {
        private val TAG = ActivityListTask::class.java.simpleName

        /**
         * One value shared by every ActivityListTask and written only by get.
         */
        private var startTime: Long = 0

        /**
         * Building a task directly skips the timestamp, so its log shows the time since the last
         * get call.
         */
        fun get(callback: OnActivityList, token: String): ActivityListTask {
            startTime = System.currentTimeMillis()
            val task = ActivityListTask(callback, token)
            task.execute()
            return task
        }
    }
}
