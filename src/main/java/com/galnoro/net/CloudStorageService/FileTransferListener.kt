package com.galnoro.net.CloudStorageService

/**
 * Reports one transfer under the key it was started with. onProcess passes bytes done before
 * total.
 */
interface FileTransferListener {
    fun onSuccess(key: String)
    fun onProcess(key: String, currSize: Long, totalSize: Long)
    fun onFailed(key: String, message: String)
}
