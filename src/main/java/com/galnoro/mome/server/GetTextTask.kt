/*
 * Reads the text at the first URL passed to execute on a background thread and hands it to an
 * optional callback on the UI thread. Line breaks become "\n" after every line, and an I/O failure
 * while opening, reading or closing yields "" instead of partial text.
 */
package com.galnoro.mome.server

import android.os.AsyncTask

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL

/**
 * Fetch text from a url
 */
class GetTextTask(callback: GetTextTask.OnTextFetched?) : AsyncTask<String, Long, String>() {
    interface OnTextFetched {
        fun onTextFetched(res: String?)
    }

    private var mCallBack: OnTextFetched?

    init {
        mCallBack = callback
    }


    /**
     * Only urls[0] is read; a malformed URL throws here, before the try, since URL's constructor
     * is outside it.
     */
    override fun doInBackground(vararg urls: String): String {
        val url = URL(urls[0])
        val stream: InputStream
        try {
            stream = url.openConnection().inputStream
        } catch (e: IOException) {
            // No connection: returned as "", like a failed read below.
            e.printStackTrace()
            return ""
        }
        val br = BufferedReader(InputStreamReader(stream, "UTF-8"))
        val sb = StringBuilder()
        try {
            var line = br.readLine()
            while (line != null) {
                sb.append(line + "\n")
                line = br.readLine()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return ""
        } finally {
            // Closing runs on success and after a read error; a failure here replaces the result
            // with "" even when reading finished.
            try {
                stream.close()
            } catch (e: IOException) {
                e.printStackTrace()
                return ""
            }
        }
        return sb.toString()
    }

    override fun onPostExecute(result: String) {
        mCallBack?.onTextFetched(result)
    }
}
