/*
 * Holds the latest frame's bytes, width, height, format and timestamp in separate atomic slots,
 * which consume overwrites one field at a time.
 */
package tordevex

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

object NextData {
    val nextData = AtomicReference<ByteArray?>()
    val nextWidth = AtomicInteger()
    val nextHeight = AtomicInteger()
    val nextFormat = AtomicInteger()
    val nexTimestamp = AtomicLong()

    fun consume(data: ByteArray?, width: Int, height: Int, format: Int?, timestamp: Long) {
        nextData.set(data)
        nextWidth.set(width)
        nextHeight.set(height)
        // A null format throws here, after the data, width and height have already been replaced.
        nextFormat.set(format!!)
        nexTimestamp.set(timestamp)
    }
}
