/*
 * Records continuously by cutting buffered footage into consecutive parts and starting an upload
 * for each. Each record call toggles: a start schedules a one-second timer and reports onStart,
 * and the next call cancels that timer and reports onStop(true). On every tick the inner task
 * checks whether a full interval has passed since lastTimestamp, asks the video service for that
 * span, writes it into the part directory and hands the file to the upload service. lastTimestamp
 * is shared by record and the task, and it moves forward to each part's end.
 */
package com.galnoro.mome.record

import android.content.Context
import com.galnoro.files.FileUtil
import com.galnoro.model.Activity
import com.galnoro.model.ActivityManager
import com.galnoro.mome.MoMeApplication
import com.galnoro.net.UploadService
import com.galnoro.video.VideoProcessService
import java.io.File
import java.util.Timer
import java.util.TimerTask

class ContinueRecorder(l: OnRecordListener?, val context: Context) : AbstractRecorder(l) {
    private var encodeTimer: Timer? = null
    /**
     * Start of the next part in ms; getVideo receives it times 1000, and endTime comes back in
     * that larger unit.
     */
    private var lastTimestamp: Long = 0
    private val videoInterval = 10 * 1000L
    private var mVideoService: VideoProcessService? = null
    private var isRecordStart = false

    override fun record(videoService: VideoProcessService?, isAuto: Boolean) {
        mVideoService = videoService
        // Second call stops recording; isAuto is not used by this recorder.
        if (isRecordStart) {
            encodeTimer!!.cancel()
            encodeTimer = null
            isRecordStart = false
            mListener?.onStop(true)
        } else {
            isRecordStart = true
            lastTimestamp = System.currentTimeMillis()
            encodeTimer = Timer()
            encodeTimer!!.schedule(EncodeVideoTask(), 0, 1 * 1000)
            mListener?.onStart()
        }
    }

    inner class EncodeVideoTask : TimerTask() {
        /**
         * Skips ticks while a part is in progress; each start schedules a new task, so the flag
         * begins false again.
         */
        private var isEncoding = false

        override fun run() {
            // Example: with lastTimestamp 100000 and the 10000 interval, ticks do nothing until
            // the clock passes 110000.
            if (!isEncoding && lastTimestamp + videoInterval < System.currentTimeMillis()) {
                isEncoding = true
                val partDir = File(FileUtil.rootPath, "/part/")
                partDir.mkdirs()
                // Name is activity id, device id and part start, so each part's name follows its
                // start time.
                val fileName =
                    ActivityManager.currentActivity!!.id + "_" + MoMeApplication.instance.currentDeviceId + "_" + lastTimestamp + ".mp4"
                val partVideoFile = File(partDir, fileName)
                val video = mVideoService!!.getVideo(
                    0,
                    File(partVideoFile.absolutePath),
                    lastTimestamp * 1000,
                    videoInterval
                )
                // The next part starts where this video ended, divided back to ms. No video yet
                // (footage not buffered): the next tick tries again.
                if (video == null) {
                    isEncoding = false
                    return
                }
                lastTimestamp = video.endTime / 1000
                UploadService.startUploading(
                    context,
                    UploadService.Provider.AliCloud,
                    "",
                    Activity.Types.MULTICAM.value!!,
                    fileName,
                    fileName,
                    partVideoFile.path
                )
               isEncoding = false
            }
        }

    }
}
