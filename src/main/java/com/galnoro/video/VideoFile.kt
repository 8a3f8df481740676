/*
 * Result of encodeVideo: MP4 file, first and last frame timestamps, shift.
 */
package com.galnoro.video

import java.io.File

data class VideoFile(val file: File,
                     val startTime: Long,
                     val endTime: Long,
                     val shift: Long)
