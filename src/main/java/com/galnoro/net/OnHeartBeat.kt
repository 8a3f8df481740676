/*
 * Pairs a device's site, role, position and ID with its HeartBeatStatus.
 */
package com.galnoro.net

data class OnHeartBeat(val siteId: String, val role:String, val position: String,
                       val deviceId: String, val status: HeartBeatStatus)
