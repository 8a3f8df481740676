/*
 * Turns timestamps into fourteen-digit year-to-second strings in the default time zone, using one
 * shared formatter.
 */
package com.galnoro.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object GalnoroTimeUtils {
    private val TAG = GalnoroTimeUtils::class.java.simpleName
    //YMDHMS info of timespt
    private val SDF = SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)

    fun tsToStr(timestamp: Long): String = SDF.format(Date(timestamp))
    /**
     * Divides the input by 1000 before formatting, for timestamps counted a thousand times finer
     * than milliseconds.
     */
    fun ntsToStr(timestamp: Long): String = SDF.format(Date(timestamp / 1000))
}
