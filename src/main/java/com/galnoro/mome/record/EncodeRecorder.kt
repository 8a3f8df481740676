/*
 * Captures one short moment clip on demand through a shared instance. Each record call either
 * cancels a pending capture, reporting onCancel, or creates a goal task and, after a four-second
 * delay, extracts video for it into a file under DCIM/MoMe. mergeVideo marks the task ready only
 * when the video service returns a video, and it reports the outcome through onStop. If the flash
 * preference is set, the flash fires once when capture is scheduled and twice when it runs.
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
import java.util.Timer
import java.util.TimerTask

class EncodeRecorder(l: OnRecordListener?) : AbstractRecorder(l) {
    companion object {
        private var mInstance: EncodeRecorder? = null

        /**
         * Keeps one instance and swaps in the newest listener, so only the latest caller receives
         * callbacks.
         */
        fun instance(l: OnRecordListener?): EncodeRecorder {
            if (mInstance == null) {
                mInstance = EncodeRecorder(l)
            } else {
                mInstance!!.mListener = l
            }
            return mInstance!!
        }
    }

    var curRecTimer: Timer? = null
    var mVideoService: VideoProcessService? = null

    override fun record(videoService: VideoProcessService?, isAuto: Boolean) {
        mVideoService = videoService
        // onStart fires before the pending check, so a cancelling call reports onStart and then
        // onCancel.
        mListener?.onStart()
        if (curRecTimer != null) {
            curRecTimer!!.cancel()
            curRecTimer = null
            mListener?.onCancel()
            return
        }
        val timeMillis = System.currentTimeMillis()
        val logicType = if (isAuto) "handshake_event" else "manual"
        val activityId = ActivityManager.currentActivity!!.id
        // Only the first site id is used; it also prefixes the task id.
        val siteId = ActivityManager.currentActivity!!.siteIDs!!.first()
        val taskId = siteId + "_" + timeMillis
        val position = (ActivityManager.mCamPosition ?: 0)
        val partDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MoMe")
        partDir.mkdirs()

        // Example: site S1, time 1000, position 0 and device D give S1_1000_0_D.mp4.
        val fileName = taskId + "_" + position + "_" + MoMeApplication.instance.currentDeviceId + ".mp4"
        val filePath = File(partDir, fileName).absolutePath
        DBManager.GoalTask.create(
            filePath,
            activityId,
            siteId,
            taskId,
            timeMillis - 7000,
            logicType,
            "moment"
        )
        {
            // Local delegated property: each read goes through Preference, so the check inside the
            // timer task reads the setting again when it runs.
            var isFlashLightOn by Preference("flash_on", false)
            if (isFlashLightOn) {
                if (mVideoService != null)
                    mVideoService!!.flashOnce()
            }
            curRecTimer = Timer()
            curRecTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    if (isFlashLightOn) {
                        if (mVideoService != null)
                            mVideoService!!.flashTwice()
                    }
                    // Cleared before merging so the next record call starts a new clip rather than
                    // cancelling; its thread ends once this task returns.
                    curRecTimer?.cancel()
                    curRecTimer = null
                    // it is the GoalTaskEntity passed to the create callback; mergeVideo runs on
                    // the timer thread.
                    mergeVideo(it, 10 * 1000)
                }
            }, 4 * 1000)
        }
    }

    fun mergeVideo(
        taskEntity: GoalTaskEntity,
        duration: Long
    ) {
        //处理视频
        val video = mVideoService!!.getVideo(
            if (ActivityManager.currentActivity?.id == "1541732870qz") 270 else 0,
            File(taskEntity.filePath),
            taskEntity.timestampLong()* 1000,
            duration
        )

        // With no video the task is not queued, but the listener still receives onStop(false).
        if (video != null) {
            TaskManager.taskReady(taskEntity)
        }
        mListener?.onStop(video != null)

    }

}
