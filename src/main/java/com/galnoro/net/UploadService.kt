package com.galnoro.net

import android.content.Context
import com.galnoro.net.CloudStorageService.AliFile
import com.galnoro.net.CloudStorageService.FileTransferListener
import com.galnoro.net.CloudStorageService.HttpFile
import java.io.File

/**
 * Uploads one file to the object storage or to an HTTP file server, and broadcasts its start,
 * progress, success or failure through UploadEventReceiver under the caller's key.
 */
object UploadService {
    enum class Provider { AliCloud, HTTP }

    fun startUploading(context: Context, provider: Provider, host: String, type: String, key: String, fileKey: String, filePath: String) {
        val listener = object : FileTransferListener {
            override fun onSuccess(key: String) = UploadEventReceiver.sendSuccess(context, type, key)

            override fun onProcess(key: String, currSize: Long, totalSize: Long) =
                    UploadEventReceiver.sendProgress(context, type, key, currSize, totalSize)

            override fun onFailed(key: String, message: String) = UploadEventReceiver.sendFailed(context, type, key, message)
        }
        UploadEventReceiver.sendStart(context, type)
        when (provider) {
            // The tree names no bucket for videos: the upload type is the bucket.
            Provider.AliCloud -> AliFile.upload(type, File(filePath), key, fileKey, listener)
            Provider.HTTP -> HttpFile.upload(host, File(filePath), key, fileKey, type, listener)
        }
    }
}
