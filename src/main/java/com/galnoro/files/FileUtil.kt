/*
 * Manages files under a fixed folder on external storage. The first use of the object creates that
 * folder and deletes everything in it except the reserved names. The functions copy an asset out,
 * write a bitmap as a JPEG, or read the start of a text file. I/O failures are logged or turned
 * into null rather than thrown, so callers have to check the result on disk.
 */
package com.galnoro.files

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.os.Environment
import android.os.StrictMode
import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object FileUtil {
    /**
     * Top-level names in the root folder that the init block leaves in place; matching is on the
     * exact name, so "frames" is kept while an entry named "tmp.jpg" is deleted.
     */
    private val reserveList = listOf<String>("cog", "detected", "frames", "part", "developer.conf")
    const val rootName = "mome"
    private val TAG = FileUtil::class.java.simpleName

    /**
     * Declared before the init block, so it is already set when the cleanup runs; it ends with a
     * slash so file names can be appended directly.
     */
    val rootPath = Environment.getExternalStorageDirectory().toString() + "/$rootName/"

    /**
     * Removes a directory's direct children and then the directory itself, or removes a single
     * file; the results of delete() are ignored.
     */
    private fun deleteFiles(file: File) {
        if (file.isDirectory) {
            val files = file.listFiles()
            for (f in files) {
                f.delete()
            }
            file.delete()
        } else if (file.isFile) {
            file.delete()
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; any exception, including a missing asset,
     * is logged and not rethrown.
     */
    fun copyAsset(assetManager: AssetManager, srcPath: String, dstPath: String) {
        try {
            val inStream = assetManager.open(srcPath)
            val outStream = FileOutputStream(dstPath)
            try {
                val buffer = ByteArray(1024)
                while (true) {
                    val read = inStream.read(buffer)
                    if (read == -1) break
                    outStream.write(buffer, 0, read)
                }
                outStream.flush()
            } finally {
                inStream.close()
                outStream.close()
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
    }


    /**
     * Writes JPEG at quality 100, replacing any file already at the path.
     */
    fun saveBitmap(bitmap: Bitmap, path: String) {
        val file = File(path)
        try {
            val fos = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.close()
        } catch (e: FileNotFoundException) {
            Log.d(TAG, "File not found: " + e.message)
        } catch (e: IOException) {
            Log.d(TAG, "Error accessing file: " + e.message)
        }

    }

    // Reads at most 4096 bytes and returns the text before the first endChar
    fun readFileToStr(file: String, endChar: Char): String? {
        // disk reads are allowed only while reading; the previous policy is restored afterwards
        val policy = StrictMode.allowThreadDiskReads()
        var inStream: FileInputStream? = null
        return try {
            val buffer = ByteArray(4096)
            inStream = FileInputStream(file)
            val readBytes = inStream.read(buffer)
            // Closed and cleared right after the single read so the finally block does not close
            // it again; one read call may return fewer than 4096 bytes even when the file is
            // longer.
            if (inStream != null) {
                inStream.close()
            }
            inStream = null
            // An empty file makes read return -1, so the result is null rather than an empty
            // string.
            if (readBytes <= 0) {
                return null
            }

            var endPos = 0
            // Each byte is compared as a char, so only a single-byte endChar can match; for
            // "abc\ndef" with '\n', endPos stops at 3 and the result is "abc", and with no match
            // all bytes read are returned.
            while (endPos < readBytes && endChar != buffer[endPos].toChar()) {
                endPos++
            }

            String(buffer, 0, endPos)
        } catch (e: FileNotFoundException) {
            null
        } catch (e: IOException) {
            null
        } finally {
            if (inStream != null) {
                try {
                    inStream.close()
                } catch (e: IOException) {
                }

            }
            StrictMode.setThreadPolicy(policy)
        }
    }

    // Clears the root folder, keeping only the reserved entries
    init {
        // Runs on the first access to the object; exceptions during cleanup are swallowed so the
        // object still initializes.
        File(rootPath).mkdirs()
        try {
            val f = File(rootPath)
            for (c in f.listFiles()) {
                if (!reserveList.contains(c.name)) {
                    deleteFiles(c)
                }
            }
        } catch (e: Exception) {
        }
    }
}
