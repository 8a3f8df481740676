/*
 * Turns a picker URI into a path. It tries a file URI's own path first, then a document on the
 * primary external volume, then the media DATA column, and finally the URI's path or an empty
 * string.
 */
package com.galnoro.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

object UriUtils {
    /** The file path behind a file:// or content:// URI that the system picker returned. */
    fun getUriRealPath(context: Context, uri: Uri): String {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path!!
        // External storage documents are named "<volume>:<path>".
        if (uri.authority == "com.android.externalstorage.documents" && DocumentsContract.isDocumentUri(context, uri)) {
            val parts = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
            // For example, the document id primary:DCIM/a.mp4 gives the external storage directory
            // followed by /DCIM/a.mp4; other volumes fall through to the query.
            if (parts.size == 2 && parts[0] == "primary") return "${Environment.getExternalStorageDirectory()}/${parts[1]}"
        }
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            val column = it.getColumnIndex(MediaStore.MediaColumns.DATA)
            // Only a non-null value in the first row is used.
            if (column >= 0 && it.moveToFirst() && !it.isNull(column)) return it.getString(column)
        }
        return uri.path ?: ""
    }
}
