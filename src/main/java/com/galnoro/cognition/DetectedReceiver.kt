/*
 * Carries recognition results between components as broadcasts. sendEvent puts a type string into
 * an intent for the detection action. A registered subclass gets it back through onReceive, which
 * hands known types to onEvent and the error type to onError.
 */
package com.galnoro.cognition

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

abstract class DetectedReceiver : BroadcastReceiver() {

    abstract fun onEvent(type: String)
    abstract fun onError()

    override fun onReceive(context: Context, intent: Intent) {
        // An extra that matches none of the constants, including a missing one, is dropped without
        // any callback.
        when (intent.getStringExtra(ARG_RECOGNITION_TYPE)) {
            TYPE_CAR -> onEvent(TYPE_CAR)
            TYPE_WAVE -> onEvent(TYPE_WAVE)
            TYPE_HANDSHAKE -> onEvent(TYPE_HANDSHAKE)
            TYPE_BASKETBALL -> onEvent(TYPE_BASKETBALL)
            TYPE_THUMB -> onEvent(TYPE_THUMB)
            TYPE_ERROR -> onError()
        }
    }
    companion object {
        const val TYPE_CAR = "typeCar"
        const val TYPE_WAVE = "typeWave"
        const val TYPE_HANDSHAKE = "typeHandshake"
        const val TYPE_BASKETBALL = "typeBasketball"
        const val TYPE_THUMB = "typeThumb"
        const val TYPE_ERROR = "typeError"

        private const val DETECTION_ACTION = "com.galnoro.mome.DETECTION"
        private const val ARG_RECOGNITION_TYPE = "argRecognitionType"

        /**
         * Listens only for the detection action, and returns the same receiver it was given so the
         * call can be used inline.
         */
        fun register(context: Context, receiver: DetectedReceiver): DetectedReceiver {
            context.registerReceiver(receiver, IntentFilter().apply { addAction(DETECTION_ACTION) })
            return receiver
        }

        fun sendEvent(context: Context, type: String) {
            Intent(DETECTION_ACTION).apply {
                putExtra(ARG_RECOGNITION_TYPE, type)
            }.also { intent ->
                context.sendBroadcast(intent)
            }
        }
    }
}
