/*
 * Base for recorders: holds a replaceable listener told of start, cancel and stop, plus one
 * abstract record call.
 */
package com.galnoro.mome.record

import com.galnoro.video.VideoProcessService

abstract class AbstractRecorder(var mListener: OnRecordListener?) {

    interface OnRecordListener {
        fun onStart()
        fun onCancel()
        fun onStop(isSucceed: Boolean)
    }

    abstract fun record(videoService: VideoProcessService?, isAuto: Boolean)

}
