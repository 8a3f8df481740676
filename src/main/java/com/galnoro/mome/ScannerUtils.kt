package com.galnoro.mome

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File

/**
 * Saves images where the gallery finds them.
 */
object ScannerUtils {
    enum class ScannerType { MEDIA }

    /** Writes [bitmap] as a JPEG under the public pictures folder and has the media scanner add it. */
    fun saveImageToGallery(context: Context, bitmap: Bitmap, type: ScannerType): File {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        val file = File(dir, "mome_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)
        return file
    }
}
