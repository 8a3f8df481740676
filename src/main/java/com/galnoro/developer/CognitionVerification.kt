/*
 * Runs an on-device detector over sets of images or sampled video frames and writes the outcome to
 * plain-text logs or hands it to a callback. Each entry point creates a HelloKittyDet, calls init
 * with a model directory and confidence, feeds decoded bitmaps to detect, and calls release at the
 * end, so init must come first and release last. When no custom model directory is given, run and
 * runVideo first copy the bundled "models" assets into the app's files directory. run sorts local
 * positive and negative images into result folders and tallies them, runVideo samples frames at a
 * fixed rate, and runVerify fetches images listed under "mome-detected" through AliFile and
 * reports detections per key.
 */
package com.galnoro.developer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.media.MediaMetadataRetriever
import android.util.Log
import com.galnoro.cognition.DetectedObject
import com.galnoro.cognition.HelloKittyDet
import com.galnoro.files.FileUtil
import com.galnoro.net.CloudStorageService.AliFile
import java.io.File
import java.io.IOException

object CognitionVerification {

    private val TAG = CognitionVerification::class.java.simpleName

    /**
     * Confidence passed to det.init when a caller does not supply one; runVerify always uses it.
     */
    private const val DEFAULT_CONFIDENCE = 0.5f
    /**
     * Default folder for run when path is null or blank; it is expected to hold positive/ and
     * negative/ image subfolders.
     */
    private val rootPath = "${Developer.rootPath}/cog"

    /**
     * Copies each entry directly under the "models" asset folder to dst under the same name, so
     * the detector can load its model from a filesystem path.
     */
    private fun copyAssetsModels(context: Context, dst: String) {
        val assetManager = context.assets
        var files: Array<String>? = null
        try {
            files = assetManager.list("models")
        } catch (e: IOException) {
            Log.e("tag", e.message)
        }
        files!!.forEach {
            FileUtil.copyAsset(assetManager, "models/" + it, "$dst/$it")
        }
    }

    // 下载 cloud 上 mome-detected/verifying/ 文件
    private fun downloadVerifyFiles(
            customModelPath: String,
            path: String,
            onFinish: (Map<String, File>, Int) -> Unit
    ) {
        val files = AliFile.listFiles("mome-detected", path)
        // cnt is fixed before any download starts, and whichever success or failure callback
        // brings succ + fail up to cnt calls onFinish. For example, with 3 keys where 2 succeed
        // and 1 fails, onFinish gets a map of 2 files and fail = 1 when the third callback
        // arrives.
        val cnt = files.size
        val succeeded = HashMap<String, File>()
        var succ = 0
        var fail = 0
        files.forEach { verifyKey ->
            AliFile.download("mome-detected", File(customModelPath, verifyKey), verifyKey, { file ->
                succ++
                succeeded[verifyKey] = file
                if (succ + fail == cnt) {
                    onFinish(succeeded, fail)
                }
            }, {
                fail++
                if (succ + fail == cnt) {
                    onFinish(succeeded, fail)
                }
            })
        }
    }


    /**
     * The model directory falls back to filesDir/models when customModelPath is blank; unlike run
     * and runVideo, no assets are copied here, so the model must already be in that folder.
     */
    internal fun runVerify(
            context: Context,
            customModelPath: String,
            onVerified: (Map<String, List<DetectedObject>>, Int) -> Unit = { _, _ -> }
    ) {
        var modelPath = customModelPath
        if (modelPath.isNullOrBlank()) {
            modelPath = context.filesDir.absolutePath + "/models"
        }
        val path = File(modelPath, "verifying/")
        path.mkdirs()
        // Plain files left in verifying/ are deleted so images from an earlier run are not mixed
        // with the new download.
        if (path.listFiles() != null) {
            path.listFiles()!!.forEach {
                it.delete()
            }
        }


        // The detector is created before the download starts but released inside the completion
        // callback, after every downloaded image has been detected.
        val det = HelloKittyDet()
        det.init(modelPath, DEFAULT_CONFIDENCE)

        downloadVerifyFiles(modelPath, "verifying/") { succeeded, fail ->
            val results = HashMap<String, MutableList<DetectedObject>>()

            succeeded.forEach {
                val bitmap = BitmapFactory.decodeFile(it.value.path)
                val res = det.detect(bitmap)
                // Only keys that downloaded successfully get an entry; failed keys appear only in
                // the fail count.
                results[it.key] = res.toMutableList()
            }
            det.release()
            onVerified(results, fail)
        }

    }

    /**
     * frameRate is the number of frames sampled per second of video, and confidence goes straight
     * to det.init.
     */
    internal fun runVideo(
            context: Context,
            videoPath: String,
            customModelPath: String? = null,
            confidence: Float? = DEFAULT_CONFIDENCE,
            frameRate: Long
    ) {
        val appFileDir = context.filesDir.absolutePath + "/models"
        File(appFileDir).mkdirs()
        if (customModelPath.isNullOrBlank()) {
            copyAssetsModels(context, appFileDir)
        }

        val det = HelloKittyDet()
        det.init(if (customModelPath.isNullOrBlank()) appFileDir else customModelPath, confidence)

        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(videoPath)
        // ms
        val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        // us
        val durationUs = durationMs!!.toLong() * 1000

        val results = ArrayList<List<DetectedObject>>()
        // The step is 1000000 / frameRate microseconds with integer division. With frameRate 4 the
        // step is 250000, so a 3 s video (3000000 us) is sampled at 0, 250000, … 2750000, which is
        // 12 frames.
        for (t in 0 until durationUs step 1000000 / frameRate) {
            // A frame that fails to load or detect is skipped, and a frame with no detections is
            // not recorded, so log lines do not map back to timestamps.
            try {
                val b = retriever.getFrameAtTime(t, MediaMetadataRetriever.OPTION_CLOSEST)
                val res = det.detect(b)
                if (res.isNotEmpty()) {
                    results.add(res)
                }
            } catch (e: Exception) {
            }
        }
        retriever.release()

        // result.log sits next to the video and replaces any earlier log; each line holds the
        // typeName values of one frame's detections, joined by ", ".
        val resultsPath = File(File(videoPath).parent + "/result.log")
        resultsPath.delete()

        results.forEach {
            resultsPath.appendText("${it.joinToString(transform = { "${it.typeName}" })}\n")
        }
        // "No detected" is written only when no sampled frame had any detection.
        if (results.size == 0) {
            resultsPath.appendText("No detected")
        }

        det.release()
    }

    internal fun run(context: Context, path: String? = null, customModelPath: String? = null,
            confidence: Float? = DEFAULT_CONFIDENCE, isKeep: Boolean = false) {
        var verifyPath = path
        if (path.isNullOrBlank()) {
            verifyPath = rootPath
        }

        val appFileDir = context.filesDir.absolutePath + "/models"
        File(appFileDir).mkdirs()
        if (customModelPath.isNullOrBlank()) {
            copyAssetsModels(context, appFileDir)
        }

        val det = HelloKittyDet()
        det.init(if (customModelPath.isNullOrBlank()) appFileDir else customModelPath, confidence)

        // listFiles returns null when a folder is missing, and that class is then skipped through
        // ?.forEach.
        val positiveFiles = File("$verifyPath/positive/").listFiles()
        val negativeFiles = File("$verifyPath/negative/").listFiles()

        val positiveRight = File("$verifyPath/pY/")
        positiveRight.mkdirs()
        val positiveError = File("$verifyPath/pN/")
        positiveError.mkdirs()
        val positiveUnsure = File("$verifyPath/pE/")
        positiveUnsure.mkdirs()

        val negativeRight = File("$verifyPath/nY/")
        negativeRight.mkdirs()
        val negativeError = File("$verifyPath/nN/")
        negativeError.mkdirs()
        val negativeUnsure = File("$verifyPath/nE/")
        negativeUnsure.mkdirs()
        // The counts below come from these folders, so each run empties them first.
        listOf(positiveRight, positiveError, negativeRight, negativeError).forEach { dir -> dir.listFiles()?.forEach { it.delete() } }

        // A positive image with any detection goes to pY and one with none goes to pN, with boxes
        // drawn when detected. If decoding or detection fails, the raw file is copied to pE, over
        // one of the same name from an earlier run. The source is deleted either way unless isKeep
        // is set.
        positiveFiles?.forEach {
            try {
                var drawnImage: Bitmap
                try {
                    drawnImage = BitmapFactory.decodeFile(it.path)
                    val cResults = det.detect(drawnImage)
                    if (cResults.isNotEmpty()) {
                        drawnImage = drawRect(drawnImage, cResults)
                    }
                    val cOutput = File(if (cResults.isNotEmpty()) positiveRight else positiveError, it.name)
                    FileUtil.saveBitmap(drawnImage, cOutput.absolutePath)
                } catch (e: Exception) {
                    it.copyTo(File(positiveUnsure, it.name), true)
                }
            } finally {
                if (!isKeep) {
                    it.delete()
                }
            }
        }

        // Negatives follow the same routing: an image with any detection goes to nY and one with
        // none goes to nN, and decode or detection failures are copied to nE.
        negativeFiles?.forEach {
            try {

                try {
                    var drawnImage = BitmapFactory.decodeFile(it.path)
                    val cResults = det.detect(drawnImage)
                    if (cResults.isNotEmpty()) {
                        drawnImage = drawRect(drawnImage, cResults)
                    }
                    val cOutput = File(if (cResults.isNotEmpty()) negativeRight else negativeError, it.name)
                    FileUtil.saveBitmap(drawnImage, cOutput.absolutePath)
                } catch (e: Exception) {
                    it.copyTo(File(negativeUnsure, it.name), true)
                }
            } finally {
                if (!isKeep) {
                    it.delete()
                }
            }
        }

        val resultsPath = File("$verifyPath/result.log")
        resultsPath.delete()

        // Counts are taken from the folder contents after sorting. For example, pY 8, pN 2, nY 1
        // and nN 9 give the row "8\t2\t10\t1\t10", where the positive and negative columns are the
        // sums of each pair.
        val positiveRightCnt = if (positiveRight.listFiles() != null) positiveRight.listFiles()!!.size else 0
        val positiveErrorCnt = if (positiveError.listFiles() != null) positiveError.listFiles()!!.size else 0
        val negativeRightCnt = if (negativeRight.listFiles() != null) negativeRight.listFiles()!!.size else 0
        val negativeErrorCnt = if (negativeError.listFiles() != null) negativeError.listFiles()!!.size else 0
        // If a caller passes null explicitly, the string template writes "null" here.
        resultsPath.appendText("confidence: $confidence\n")
        resultsPath.appendText("tp\tfp\tpositive\tny\tnegative\n")
        resultsPath.appendText("$positiveRightCnt\t" +
                "$positiveErrorCnt\t" +
                "${positiveRightCnt + positiveErrorCnt}\t" +
                "$negativeRightCnt\t" +
                "${negativeRightCnt + negativeErrorCnt}")

        det.release()
    }

    /**
     * Boxes are drawn on a mutable copy, so the bitmap passed in stays unchanged. Each detection's
     * left, top, right and bottom become an unfilled rectangle with a 4-pixel stroke in a fixed
     * colour, in the bitmap's pixel coordinates.
     */
    private fun drawRect(bitmap: Bitmap, cResults: List<DetectedObject>): Bitmap {
        val drawnImage = bitmap.copy(bitmap.config, true)
        val canvas = Canvas(drawnImage)
        cResults.forEach {
            val rect = ShapeDrawable(RectShape())
            rect.setBounds(it.left, it.top, it.right, it.bottom)
            rect.paint.style = Paint.Style.STROKE
            rect.paint.strokeWidth = 4f
            rect.paint.color = Color.parseColor("#009944")
            rect.draw(canvas)
        }
        return drawnImage
    }

}
