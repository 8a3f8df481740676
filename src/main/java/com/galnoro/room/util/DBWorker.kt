package com.galnoro.room.util

import android.os.Handler
import android.os.HandlerThread

class DBWorker(threadName: String) : HandlerThread(threadName) {
    // getLooper() waits until the thread has prepared its looper, so any thread may post right
    // after start().
    private val mWorkerHandler: Handler by lazy { Handler(looper) }

    /**
     * Requires start() to have been called first.
     */
    fun postTask(task: Runnable) {
        mWorkerHandler.post(task)
    }
}
