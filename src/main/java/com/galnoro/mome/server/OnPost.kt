/*
 * Receives upload outcomes: JSON success or failure results, completion, and coded errors.
 */
package com.galnoro.mome.server

import com.google.gson.JsonElement

interface OnPost {
    fun onUploadSuccess(result: JsonElement)
    fun onUploadFailed(result: JsonElement)
    fun onUploadFinished()
    fun onUploadError(errorCode: Int, msg: String, info: String)
}
