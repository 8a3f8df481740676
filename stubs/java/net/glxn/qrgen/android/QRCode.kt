// Stand-in for net.glxn.qrgen:android (not served here): QR codes as android Bitmaps, encoded by
// net.glxn.qrgen:core.
package net.glxn.qrgen.android

import android.graphics.Bitmap
import android.graphics.Color
import net.glxn.qrgen.core.AbstractQRCode
import java.io.File
import java.io.OutputStream

class QRCode private constructor(private val text: String) : AbstractQRCode() {
    init {
        qrWriter = com.google.zxing.qrcode.QRCodeWriter()
    }

    fun bitmap(): Bitmap {
        val matrix = createMatrix(text)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // Colours are fixed black on white here; the library's android QRCode also draws
                // colours given through withColor, which this stub lacks.
                bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }

    override fun writeToStream(stream: OutputStream) {
        bitmap().compress(Bitmap.CompressFormat.PNG, 100, stream)
    }

    override fun file(): File = file("QRCode")

    override fun file(name: String): File = createTempFile(name).also { f -> f.outputStream().use { writeTo(it) } }

    companion object {
        @JvmStatic
        fun from(text: String) = QRCode(text)
    }
}
