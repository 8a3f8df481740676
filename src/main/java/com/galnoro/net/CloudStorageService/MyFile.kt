/*
 * Mutable record of one file transfer: identifiers, local file and path, upload state, start time
 * and two string tags.
 */
package com.galnoro.net.CloudStorageService

import java.io.File

public class MyFile{
    var siteId: String? = null
    var uid: String? = null
    var outputFile: File? = null
    var path: String? = null
    var state: UploadState? = null
    var startTime : Long = 0
    var mode = ""
    var triggerBy = ""

    public enum class UploadState{
        NONE,
        Uploading,
        SUCCESS,
        FAIL
    }
}
