/*
 * Receives failure, success and progress events for a MyFile transfer.
 */
package com.galnoro.net.CloudStorageService

interface ICallback {
    public fun onFail(mf: MyFile, message : String)
    public fun onSuccess(mf: MyFile, message : String)
    public fun onProcess(mf: MyFile, currentSize:Long, totalSize: Long)
}
