/*
 * Resets a NativeRecorder's recording and cancelling flags, then reports cancellation to its
 * listener.
 */
package com.galnoro.mome.record

internal class NativeRecorderCancelCallback(private val recorder: NativeRecorder) : () -> Unit {
    override operator fun invoke() {
        recorder.isRecording = false
        recorder.isRecordCancelling = false
        recorder.mListener?.onCancel()
    }
}
