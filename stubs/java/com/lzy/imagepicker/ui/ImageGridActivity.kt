// Stand-in for com.lzy:imagepicker (not served here): lets the user choose one image through the
// system picker, crops it to the output size ImagePicker was given and returns it as one ImageItem.
package com.lzy.imagepicker.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import java.io.File

class ImageGridActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        val source = if (resultCode == RESULT_OK && uri != null)
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } else null
        if (source == null) {
            setResult(RESULT_CANCELED)
        } else {
            val picker = ImagePicker.getInstance()
            val file = File(cacheDir, "crop_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { crop(source, picker.outPutX, picker.outPutY).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(ImagePicker.RESULT_CODE_ITEMS,
                    Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, arrayListOf(ImageItem(file.absolutePath))))
        }
        finish()
    }

    /** The largest centred part of [source] with the output's ratio, scaled to width x height. */
    private fun crop(source: Bitmap, width: Int, height: Int): Bitmap {
        val scale = minOf(source.width.toFloat() / width, source.height.toFloat() / height)
        val w = (width * scale).toInt().coerceIn(1, source.width)
        val h = (height * scale).toInt().coerceIn(1, source.height)
        val part = Bitmap.createBitmap(source, (source.width - w) / 2, (source.height - h) / 2, w, h)
        return Bitmap.createScaledBitmap(part, width, height, true)
    }

    companion object {
        private const val REQUEST_PICK = 1
    }
}
