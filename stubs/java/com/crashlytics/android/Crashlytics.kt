// Stand-in for Crashlytics (a crash-report service, not served here): the kit handed to Fabric.with,
// and its log calls, written to android.util.Log.
package com.crashlytics.android

import android.util.Log

class Crashlytics {
    companion object {
        private const val TAG = "Crashlytics"

        @JvmStatic
        fun log(msg: String) {
            Log.i(TAG, msg)
        }

        @JvmStatic
        fun log(priority: Int, tag: String, msg: String) {
            Log.println(priority, tag, msg)
        }

        @JvmStatic
        fun logException(throwable: Throwable) {
            Log.e(TAG, "logged exception", throwable)
        }
    }
}
