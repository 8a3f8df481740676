package com.galnoro.room.util

import android.os.Handler
import android.os.HandlerThread

class DBWorker(threadName: String) : HandlerThread(threadName) {
    private lateinit var mWorkerHandler: Handler

    override fun onLooperPrepared() {
        // Runs before the handler exists, so the looper is ready when mWorkerHandler is set.
        super.onLooperPrepared()
        mWorkerHandler = Handler(looper)
    }

    /**
     * Requires start() to have prepared the looper first, otherwise the lateinit handler throws.
     */
    fun postTask(task: Runnable) {
        mWorkerHandler.post(task)
    }
}
