/*
 * Keeps an on-disk buffer of encoded video frames and muxes a chosen time span of it into an MP4.
 * saveFrame writes each sample to its own file, named by timestamp and flags, inside two folder
 * levels cut from fixed slices of the formatted timestamp. loadFrames walks the same folders to
 * rebuild the frames, and encodeVideo hands them to MediaMuxer. removeFrames and
 * clearFramesByLimit delete folders older than a cutoff. All methods share the mutable framesDir,
 * so setFolder changes where later saves, loads and deletions happen.
 */
package com.galnoro.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Environment
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.galnoro.util.GalnoroTimeUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

object RecordFileUtil {
    private val TAG = RecordFileUtil::class.java.simpleName
    private val bufferTimeLimit = 5 * 60 * 1000L // 5 minutes in milliseconds
    private val defaultFramesDirPath = Environment.getExternalStorageDirectory().toString() + "/mome/frames/"

    /**
     * Shared root for every save, load and delete; init only logs if it cannot be created, and it
     * is replaced only through setFolder.
     */
    private var framesDir = File(defaultFramesDirPath)

    init {
        if ((!framesDir.isDirectory && !framesDir.mkdirs()))
            Log.w(TAG, "create folder failed - ${framesDir.path}")
    }

    fun setFolder(path: String){
        val currentFolder = framesDir
        framesDir = File(path)
        if ((!framesDir.isDirectory && !framesDir.mkdirs())){
            Log.w(TAG, "create folder failed - ${framesDir.path}")
            // A folder that cannot be created is rejected, and the earlier root stays in use.
            framesDir = currentFolder
        }
    }
    fun getFolder(): String {
        return framesDir.absolutePath
    }
    fun saveFrame(timestamp: Long, flags: Int, buf: ByteBuffer) {
        try {
            val str = GalnoroTimeUtils.ntsToStr(timestamp)
            // The first 11 characters name the outer folder and characters 11 to 13 name the inner
            // one; removeFrames depends on these exact name lengths.
            val dir = File(framesDir, str.substring(0..10))
            val subDir = File(dir, str.substring(11..13))
            if (!subDir.isDirectory && !subDir.mkdirs()) {
                Log.i(TAG, "Make Frame Folder failed")
                return
            }
            // The name encodes "timestamp_flags", which loadFrames splits apart again.
            val frameFile = File(subDir, timestamp.toString() + "_" + flags)

            FileOutputStream(frameFile).use { fo ->
                fo.channel.write(buf)
                // Writing moves the buffer's position to its limit; rewinding sets it back to zero
                // for the caller.
                buf.rewind()
            }
        } catch (e: IOException) {
            // Failures are only logged, so a frame that fails to save is simply missing from later
            // loads.
            Log.i(TAG, "Save Frame failed - $e")
        }
    }

    /**
     * Returns frames from the first key frame at or after startTime up to a key frame past the end
     * time, reading each file fully into a direct buffer.
     */
    private fun loadFrames(startTime: Long, duration: Long): ArrayList<VideoFrame> {
        val frames = arrayListOf<VideoFrame>()
        val interval = 1000000 //1s
        try {
            var started = false
            // Rounded down to a whole interval: startTime 12_345_678 gives 12_000_000, and a
            // duration of 5000 gives an end of 17_345_678.
            var recStartTime = startTime - startTime.rem(interval)
            var recEndTime = startTime + duration * 1000

            // Each step recomputes the folder for that time, and a missing folder is skipped.
            while (recStartTime <= recEndTime) {
                val str = GalnoroTimeUtils.ntsToStr(recStartTime)
                val dir = File(framesDir, str.substring(0..10))
                val subDir = File(dir, str.substring(11..13))
                // Sorting by name puts equal-length timestamps in time order.
                val files = subDir.listFiles()?.sortedWith( compareBy { it.name } )
                if (files == null) {
                    recStartTime += interval
                    continue
                }
                for (file in files) {
                    val filename = file.name.split("_".toRegex()).dropLastWhile { it.isEmpty() }
                    val frame = VideoFrame()
                    frame.timeUs = filename[0].toLong()
                    frame.flags = filename[1].toInt()
                    // Earlier frames and non-key frames before the first key frame are skipped, so
                    // the clip opens on a key frame.
                    if (started == false && frame.timeUs < startTime){
                        continue
                    } else if (started == false) {
                        if (frame.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME){
                            Log.d(TAG, "start ${frame.timeUs}")
                            // The end is re-anchored to the first kept key frame: one at
                            // 12_400_000 with duration 5000 gives 17_400_000.
                            recEndTime = frame.timeUs + duration*1000
                            started = true
                        } else {
                            continue
                        }
                    }
                    frame.size = file.length().toInt()
                    frame.buf = ByteBuffer.allocateDirect(file.length().toInt())
                    FileInputStream(file).use { fi -> fi.channel.read(frame.buf!!) }

                    frames.add(frame)

                    // The closing key frame is added before leaving this folder's listing.
                    if (frame.timeUs > recEndTime && frame.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME){
                        Log.d(TAG, "end ${frame.timeUs}")
                        break
                    }

                }
                recStartTime += interval
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        // An IOException ends loading early and returns the frames read so far.
        return frames
    }

    // Deletes frame folders older than the given time; folders are visited in name order
    fun removeFrames(timestamp: Long){
        if (!framesDir.exists() || framesDir.listFiles() == null)
            return

        // For example, a value of 12345678901234 splits into 12345678901 for outer folder names
        // and 234 for inner ones.
        val timeLimit = GalnoroTimeUtils.tsToStr(timestamp).toLong()

        // Name order lets the loop stop at the first outer folder newer than the cutoff.
        val dayDirs = framesDir.listFiles().sortedWith( compareBy { it.name } )
        for (dayDir in dayDirs)  {
            val dayInt = dayDir.name.toLongOrNull() ?: 0 // not a day folder: removed below
            // Outer folders with the wrong name length, or with an earlier number, are emptied two
            // levels deep and removed.
            if (dayDir.name.length != 11 || dayInt < timeLimit/1000) {
                dayDir.listFiles()?.forEach { hourDir ->
                    hourDir.listFiles()?.forEach { frameFile ->
                        if (!frameFile.delete())
                            Log.w(TAG, "frame file delete failed - ${frameFile.path}")
                    }
                    if (!hourDir.delete())
                        Log.w(TAG, "frame folder delete failed - ${hourDir.path}")
                }
                if (!dayDir.delete())
                    Log.w(TAG, "frame folder delete failed - ${dayDir.path}")
            } else if (dayInt == timeLimit/1000) {
                // In the cutoff's own outer folder, only inner folders that are earlier or not 3
                // characters long are removed.
                dayDir.listFiles()?.forEach { hourDir ->
                    val hourInt = hourDir.name.toLongOrNull() ?: 0 // not an hour folder: removed below
                    if (hourDir.name.length != 3 || hourInt < timeLimit%1000) {
                        hourDir.listFiles()?.forEach { frameFile ->
                            if (!frameFile.delete())
                                Log.w(TAG, "frame file delete failed - ${frameFile.path}")
                        }
                        if (!hourDir.delete())
                            Log.w(TAG, "frame folder delete failed - ${hourDir.path}")
                    }
                }
            } else break
        }
    }

    fun clearFramesByLimit()
    {
        // Keeps about the last five minutes of frames, measured from the wall clock.
        removeFrames(System.currentTimeMillis()-bufferTimeLimit)
    }

    internal fun encodeVideo(encodedFormat: MediaFormat, outputFile: File, startTime:Long, duration:Long, orientation: Int): VideoFile? {

        val bufferedFrames: ArrayList<VideoFrame> = loadFrames(startTime, duration)

        // With no frames loaded these stay zero, and the muxer is still started with no samples.
        var firstTime = 0L
        var shiftUs = 0L
        var endTs = 0L
        if (bufferedFrames.size > 0){
            firstTime = bufferedFrames.first().timeUs
            // This is never negative because loading skips frames before startTime: start
            // 12_345_678 and a first frame at 12_400_000 give 54_322, reported as 54.
            shiftUs = bufferedFrames[0].timeUs - startTime
            endTs = bufferedFrames.last().timeUs

        }

        val info = MediaCodec.BufferInfo()
        info.offset = 0

        var muxer: MediaMuxer? = null
        try {
            muxer = MediaMuxer(outputFile.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer.setOrientationHint(orientation)
            val videoTrack = muxer.addTrack(encodedFormat)

            muxer.start()

            for (frame in bufferedFrames) {
                // Timestamps are written unshifted, as stored on disk.
                info.presentationTimeUs = frame.timeUs
                info.flags = frame.flags
                info.size = frame.size

                muxer.writeSampleData(videoTrack, frame.buf!!, info)
            }
        }
        catch (e: IOException) {
            Crashlytics.log(Log.ERROR, TAG, "[encodeVideo Error] bufferSize: ${bufferedFrames.size}, " +
                                                    "\nmuxer: $muxer, " +
                                                    "\nencodedFormat: $encodedFormat, " +
                                                    "\ninfo: $info")
            Log.w(TAG, "muxer failed", e)
            // Returning here still runs the finally block, which stops and releases the muxer.
            return null
        }
        finally {
            // stop is guarded so that an exception from it does not skip release.
            try {
                muxer?.stop()
            }
            catch (e1: Exception){
                Log.e(TAG, e1.toString())
            }
            muxer?.release()
        }

        return VideoFile(outputFile, firstTime, endTs, shiftUs/1000)
    }
}
