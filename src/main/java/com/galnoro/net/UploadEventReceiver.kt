package com.galnoro.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * 上传文件事件接收器
 */
abstract class UploadEventReceiver : BroadcastReceiver() {

    abstract fun onFailed(type: String, key: String, message: String)

    /**
     * Sizes are passed through as given to sendProgress, or 0 when the extra is missing.
     */
    abstract fun onProgress(
        type: String,
        key: String,
        currentSize: Long,
        totalSize: Long
    )

    abstract fun onSuccess(type: String, key: String)

    abstract fun onStart(type: String)

    override fun onReceive(context: Context, intent: Intent) {
        // ARG_EVENT_TYPE picks the callback. Unknown or missing event types match no branch and
        // are ignored.
        when (intent.getStringExtra(ARG_EVENT_TYPE)) {
            EVENT_START -> {
                // ARG_TYPE is the caller's own upload type, passed back unchanged.
                onStart(intent.getStringExtra(ARG_TYPE))
            }
            EVENT_SUCCESS -> {
                onSuccess(
                    intent.getStringExtra(ARG_TYPE),
                    intent.getStringExtra(ARG_KEY)
                )
            }
            EVENT_PROGRESS -> {
                // A missing size extra arrives as 0, so totalSize can be zero here.
                onProgress(
                    intent.getStringExtra(ARG_TYPE),
                    intent.getStringExtra(ARG_KEY),
                    intent.getLongExtra(ARG_CURRENT_SIZE, 0L),
                    intent.getLongExtra(ARG_TOTAL_SIZE, 0L)
                )
            }
            EVENT_FAILED -> {
                onFailed(
                    intent.getStringExtra(ARG_TYPE),
                    intent.getStringExtra(ARG_KEY),
                    intent.getStringExtra(ARG_MESSAGE)
                )
            }
        }

    }

    companion object {


        /**
         * Every event kind shares this one action and is told apart only by ARG_EVENT_TYPE.
         */
        private const val UPLOAD_EVENT_ACTION = "com.galnoro.net.UploadEventReceiver"

        /** the arg of upload event type */
        const val ARG_EVENT_TYPE = "updateEventType"
        /** the arg of upload arg type */
        const val ARG_TYPE = "argType"
        /** the arg of upload type key(file key) */
        const val ARG_KEY = "key"
        /** the arg of upload progress current size */
        const val ARG_CURRENT_SIZE = "currentSize"
        /** the arg of upload progress total size */
        const val ARG_TOTAL_SIZE = "totalSize"
        /** the arg of error message */
        const val ARG_MESSAGE = "message"

        /** the event of start upload file */
        const val EVENT_START = "eventStart"

        /** the event of upload success */
        const val EVENT_SUCCESS = "eventSuccess"

        /** the event of upload failed */
        const val EVENT_FAILED = "eventFailed"

        /** the event of upload progress */
        const val EVENT_PROGRESS = "eventProgress"

        /**
         * register broadcast
         */
        fun register(
            context: Context,
            receiver: UploadEventReceiver
        ): UploadEventReceiver {
            val filter = IntentFilter()
            // Only this action is matched, so broadcasts built outside these helpers need the same
            // string.
            filter.addAction(UPLOAD_EVENT_ACTION)
            // Stays registered until the caller unregisters it on the same context. Other apps can
            // neither send to it (where the system has the flag) nor see the events (setPackage).
            if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else context.registerReceiver(receiver, filter)
            // The same instance is returned so the caller can keep it for unregistering.
            return receiver
        }

        /**
         * send start upload event
         */
        fun sendStart(context: Context, type: String) {
            val intent = Intent(UPLOAD_EVENT_ACTION)
            intent.putExtra(ARG_EVENT_TYPE, EVENT_START)
            intent.putExtra(ARG_TYPE, type)
            // Each call is a separate broadcast, and every receiver this app registered gets it.
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        }

        /**
         * send upload success
         */
        fun sendSuccess(context: Context, type: String, key: String) {
            val intent = Intent(UPLOAD_EVENT_ACTION)
            intent.putExtra(ARG_EVENT_TYPE, EVENT_SUCCESS)
            intent.putExtra(ARG_TYPE, type)
            intent.putExtra(ARG_KEY, key)
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        }

        /**
         * send upload failed
         */
        fun sendFailed(
            context: Context,
            type: String,
            key: String,
            message: String
        ) {
            val intent = Intent(UPLOAD_EVENT_ACTION)
            intent.putExtra(ARG_EVENT_TYPE, EVENT_FAILED)
            intent.putExtra(ARG_TYPE, type)
            intent.putExtra(ARG_KEY, key)
            intent.putExtra(ARG_MESSAGE, message)
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        }

        /**
         * send upload progress
         */
        fun sendProgress(
            context: Context,
            type: String,
            key: String,
            currentSize: Long,
            totalSize: Long
        ) {
            val intent = Intent(UPLOAD_EVENT_ACTION)
            intent.putExtra(ARG_EVENT_TYPE, EVENT_PROGRESS)
            intent.putExtra(ARG_TYPE, type)
            intent.putExtra(ARG_KEY, key)
            intent.putExtra(ARG_CURRENT_SIZE, currentSize)
            intent.putExtra(ARG_TOTAL_SIZE, totalSize)
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        }
    }
}
