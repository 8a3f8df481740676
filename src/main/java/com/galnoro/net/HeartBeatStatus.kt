/*
 * A heartbeat snapshot, with every field, including the recording flag and timestamp, kept as a
 * string.
 */
package com.galnoro.net

data class HeartBeatStatus(val temperature:String,val power:String,val charging:String,val goal:String,val msg:String,val isRecording : String, val timestamp:String)
