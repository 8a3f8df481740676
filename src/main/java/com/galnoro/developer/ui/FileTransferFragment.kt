/*
 * Lets a developer pick any file, upload it, and watch the upload's status in a text view. Tapping
 * btn_upload opens a chooser for ACTION_GET_CONTENT. onActivityResult resolves the returned
 * content URI to a real file path through UriUtils and starts UploadService over HTTP. A receiver
 * registered in onAttach gets start, progress, success and failure events and writes each one into
 * tv_message through rootView. Because of this, the fragment must be attached before an upload
 * starts for its messages to appear.
 */
package com.galnoro.developer.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.galnoro.common.R
import com.galnoro.model.Activity
import com.galnoro.net.UploadEventReceiver
import com.galnoro.net.UploadService
import com.galnoro.util.UriUtils
import java.io.File

/***
 *@Description:  文件传输测试Fragment
 */

class FileTransferFragment : Fragment(), View.OnClickListener {
    companion object {
        /**
         * Tags the chooser request so that onActivityResult reacts only to its own result.
         */
        private const val REQUEST_CODE_UPLOAD = 115
    }

    /**
     * Kept so the receiver callbacks can reach tv_message. Until onCreateView runs it is null, and
     * the callbacks change nothing.
     */
    private var rootView: View? = null
    /**
     * Held so that onDetach can unregister the same instance that onAttach registered.
     */
    private var mUploadEventReceiver: UploadEventReceiver?= null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results with any other request code or result code are ignored, including a cancelled
        // pick.
        if(resultCode == android.app.Activity.RESULT_OK && requestCode == REQUEST_CODE_UPLOAD){
            data?.data?.path?.let {
                // The local path comes from UriUtils resolving the content URI, not from the URI's
                // own path. That path is only checked for presence.
                val file = File(UriUtils.getUriRealPath(activity!!, data.data!!))
                activity?.let {
                    // The remote name is the picked file's name under prefix/, so photo.jpg
                    // becomes prefix/photo.jpg. The local file is passed by absolute path.
                    UploadService.startUploading(it, UploadService.Provider.HTTP, "", Activity.Types.MOMENT.value!!,
                            "testKey", "prefix/${file.name}", file.absolutePath)
                }
            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The context may be null in this override signature. Registration is skipped in that
        // case.
        context?.run {
            registerUploadReceiver(this)
        }
    }

    override fun onDetach() {
        // Runs before super.onDetach, while the fragment still has its context.
        context?.unregisterReceiver(mUploadEventReceiver)
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_file_transfer, container, false)

        // The fragment itself is the click listener. onClick dispatches by view id.
        rootView!!.findViewById<Button>(R.id.btn_upload).setOnClickListener(this)

        return rootView
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btn_upload -> {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                // A wildcard type lets the chooser offer files of any MIME type.
                intent.type = "*/*"
                startActivityForResult(Intent.createChooser(intent, "Choose a file"), REQUEST_CODE_UPLOAD)
            }
        }
    }

    private fun registerUploadReceiver(context: Context){
        // Each callback replaces the whole message, so only the latest event is shown. For
        // example, 512 of 2048 bytes gives "Upload 'testKey' Progress: 512 / 2048".
        mUploadEventReceiver = object : UploadEventReceiver() {
            override fun onStart(type: String) {
                rootView?.findViewById<TextView>(R.id.tv_message)?.text = "Upload Start"
            }

            override fun onSuccess(type: String, key: String) {
                rootView?.findViewById<TextView>(R.id.tv_message)?.text = "Upload '$key' Success"
            }

            override fun onFailed(type: String, key: String, message: String) {
                rootView?.findViewById<TextView>(R.id.tv_message)?.text = "Upload '$key' Failed: $message"
            }

            override fun onProgress(type: String, key: String, currentSize: Long, totalSize: Long) {
                rootView?.findViewById<TextView>(R.id.tv_message)?.text = "Upload '$key' Progress: $currentSize / $totalSize"
            }
        }

        UploadEventReceiver.register(context, mUploadEventReceiver!!)
    }
}
