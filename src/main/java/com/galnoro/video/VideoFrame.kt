/*
 * One encoded sample: byte count, timestamp, codec flags, data buffer.
 */
package com.galnoro.video

import java.nio.ByteBuffer

data class VideoFrame(
    var size: Int = 0,
    var timeUs: Long = 0,
    var flags: Int = 0,
    var buf: ByteBuffer? = null)
