/*
 * Records videos through a VideoProcessService, toggling between starting and stopping on each
 * call to record. A start first creates a goal-task database entry and an output file under
 * DCIM/MoMe, then begins recording once that entry exists. isRecordStarting stays set from the
 * request until the service's start callback, and isRecordCancelling is cleared elsewhere; while
 * either flag is set, record ignores calls. A stop can come from a second record call or from the
 * service's finish callback; either way it hands the task to TaskManager and notifies the
 * listener. The companion keeps one shared recorder and swaps in each new listener.
 */
package com.galnoro.mome.record

import android.os.Environment
import com.galnoro.files.DBManager
import com.galnoro.model.ActivityManager
import com.galnoro.mome.MoMeApplication
import com.galnoro.mome.TaskManager
import com.galnoro.mome.util.Preference
import com.galnoro.room.entity.GoalTaskEntity
import com.galnoro.video.VideoProcessService
import java.io.File

class NativeRecorder(l: AbstractRecorder.OnRecordListener?) : AbstractRecorder(l) {
    private var curTaskEntity: GoalTaskEntity? = null
    internal var isRecordCancelling: Boolean = false
    private var isRecordStarting: Boolean = false
    internal var isRecording: Boolean = false
    internal var mVideoService: VideoProcessService? = null

    override fun record(videoService: VideoProcessService?, isAuto: Boolean) {
        // Handshake-triggered recordings get 30 and manual ones 10, in whatever unit recordVideo
        // takes for its duration.
        val recordTime = if (isAuto) 30 else 10
        // For the activity with this exact id, the duration is 6 whether or not the recording is
        // automatic.
        val detectRecordTime =
            if (ActivityManager.currentActivity?.id == "1541732870qz") 6 else recordTime
        // Calls during start-up or cancellation are dropped rather than queued, so a tap before
        // the service's start callback does nothing.
        if (isRecordStarting || isRecordCancelling) {
            return
        }
        mVideoService = videoService
        // A call while recording acts as stop; curTaskEntity is assigned before isRecording can
        // become true.
        if (isRecording) {
            mVideoService?.recordVideoStop()

            nativeRecordStop(curTaskEntity!!)
        } else {
            isRecordStarting = true
            mListener?.onStart()

            val timeMillis = System.currentTimeMillis()
            val eventType = if (isAuto) "handshake_event" else "manual"
            val activityId = ActivityManager.currentActivity!!.id
            val siteId = ActivityManager.currentActivity!!.siteIDs!!.first()
            // For site "S1" started at 1000 ms this gives "S1_1000".
            val recordtId = siteId + "_" + timeMillis
            val camPosition = ActivityManager.mCamPosition ?: 0

            val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            val file = File(dcim, "MoMe")
            file.mkdirs()
            // Continuing the example with camera position 0, the file is "S1_1000_0_" followed by
            // the device id and ".mp4".
            val videoFile = File(file, "${recordtId}_${camPosition}_${MoMeApplication.instance.currentDeviceId}.mp4")

            // Recording begins only inside this callback, so isRecordStarting remains true until
            // the entry exists and the service reports the start.
            DBManager.GoalTask.create(
                videoFile.absolutePath,
                activityId,
                siteId,
                recordtId,
                timeMillis,
                eventType,
                "moment"
            ) { taskEntity: GoalTaskEntity ->
                val isFlashLightOn by Preference("flash_on", false)
                // With the flash preference on, the flash fires once and recording starts only
                // after it completes.
                if (isFlashLightOn) {
                    mVideoService?.flashOnce {
                        nativeStartToRecord(taskEntity, detectRecordTime)
                    }
                } else {
                    nativeStartToRecord(taskEntity, detectRecordTime)
                }
            }
        }
    }

    internal fun nativeStartToRecord(taskEntity: GoalTaskEntity, detectRecordTime: Int) {
        curTaskEntity = taskEntity

        mVideoService?.let {
            val rotation =
                if (ActivityManager.currentActivity?.id == "1541732870qz") 270 else 0
            it.recordVideo(
                rotation,
                File(taskEntity.filePath),
                taskEntity.timestampLong() * 1000,
                detectRecordTime,
                {
                    // Only this start callback clears isRecordStarting and sets isRecording, which
                    // re-enables record and makes its next call a stop.
                    this@NativeRecorder.isRecordStarting = false
                    this@NativeRecorder.isRecording = true
                },
                {
                    // When the service ends the recording itself, it takes the same stop path as a
                    // manual stop.
                    nativeRecordStop(taskEntity)
                })
        }
    }

    private fun nativeRecordStop(taskEntity: GoalTaskEntity) {
        val isFlashLightOn by Preference("flash_on", false)
        if (isFlashLightOn) {
            mVideoService?.flashTwice()
        }

        isRecording = false
        // The task is marked ready and onStop reports true for both manual and automatic stops.
        TaskManager.taskReady(taskEntity)
        mListener?.onStop(true)

        curTaskEntity = null
    }

    companion object {
        private var mInstance: NativeRecorder? = null

        /**
         * An existing recorder keeps its state and flags, and only its listener is replaced, even
         * with null.
         */
        fun instance(l: AbstractRecorder.OnRecordListener?): NativeRecorder {
            if (mInstance == null) {
                mInstance = NativeRecorder(l)
            } else {
                mInstance!!.mListener = l
            }
            return mInstance!!
        }
    }
}
