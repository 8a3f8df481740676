/*
 * Developer page for testing recognition on a folder of data or on a video. Buttons open system
 * pickers, and onActivityResult turns each returned URI into a file path shown in a TextView,
 * checked as a folder or as a file. The start buttons read those paths back, clamp the confidence
 * and frame-rate inputs, and run the blocking Developer verify call on a new thread. When it
 * returns, the status text is set back on the UI thread if the page still has a view.
 */
package com.galnoro.developer.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.galnoro.common.R
import com.galnoro.developer.Developer
import java.io.File

class CognitionFragment : Fragment(), View.OnClickListener {

    private var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_cognition, container, false)
        rootView?.apply {
            this.findViewById<Button>(R.id.btn_choose_file).setOnClickListener(this@CognitionFragment)
            this.findViewById<Button>(R.id.btn_clear_file).setOnClickListener(this@CognitionFragment)
            this.findViewById<Button>(R.id.btn_choose_model).setOnClickListener(this@CognitionFragment)
            this.findViewById<Button>(R.id.btn_clear_model).setOnClickListener(this@CognitionFragment)
            this.findViewById<Button>(R.id.btn_start).setOnClickListener(this@CognitionFragment)

            this.findViewById<Button>(R.id.btn_choose_video).setOnClickListener(this@CognitionFragment)
            this.findViewById<Button>(R.id.btn_clear_video).setOnClickListener(this@CognitionFragment)
            this.findViewById<Button>(R.id.btn_video_start).setOnClickListener(this@CognitionFragment)
        }
        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers return no OK result and leave the fields unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                REQUEST_CODE_FILE -> {
                    if (data?.data?.path != null) {
                        // The text after the last ":" in the URI path is taken as a path relative
                        // to the external storage root; with no colon, the whole path is used.
                        val path = File(Environment.getExternalStorageDirectory(), data?.data?.path?.split(":")?.last())
                        if (path.isDirectory) {
                            view!!.findViewById<TextView>(R.id.tv_data_path)
                                    .text = path.absolutePath
                        } else {
                            Snackbar.make(rootView!!, "Not a Folder", Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }
                REQUEST_CODE_MOD -> {
                    if (data?.data != null) {
                        val path = File(Environment.getExternalStorageDirectory(), data?.data?.path?.split(":")?.last())
                        // The model location must be a folder, so a picked file is refused with a
                        // message.
                        if (path.isDirectory) {
                            view!!.findViewById<TextView>(R.id.tv_model_path)
                                    .text = path.absolutePath
                        } else {
                            Snackbar.make(rootView!!, "Not a Folder", Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }
                REQUEST_CODE_VIDEO -> {
                    if (data?.data != null) {
                        val path = File(Environment.getExternalStorageDirectory(), data?.data?.path?.split(":")?.last())
                        // Unlike the two folder choices, the video must be a regular file.
                        if (path.isFile) {
                            view!!.findViewById<TextView>(R.id.tv_video_path)
                                    .text = path.absolutePath
                        } else {
                            Snackbar.make(rootView!!, "Not a File", Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btn_choose_file -> {
                // The tree picker returns a folder, which the data and model paths both need.
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_CODE_FILE)
            }
            R.id.btn_clear_file -> {
                view!!.findViewById<TextView>(R.id.tv_data_path).text = ""
            }
            R.id.btn_choose_model -> {
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_CODE_MOD)
            }
            R.id.btn_clear_model -> {
                view!!.findViewById<TextView>(R.id.tv_model_path).text = ""
            }
            R.id.btn_start -> {
                view!!.findViewById<TextView>(R.id.tv_status).setText(R.string.label_processing)
                // The safe cast yields null when the label text is not a String, and the
                // verification then gets null for that path.
                val path = view!!.findViewById<TextView>(R.id.tv_data_path).text as? String
                val modelPath = view!!.findViewById<TextView>(R.id.tv_model_path).text as? String
                val confidence = getConfidence()
                val keep = view!!.findViewById<CheckBox>(R.id.ckb_keep).isChecked
                // Verification blocks, so it runs off the UI thread so the page stays responsive.
                Thread {
                    Developer.verifyCognition(path, modelPath, confidence, keep)
                    // The page's view may be gone by then (the pager keeps only its neighbours).
                    activity?.runOnUiThread {
                        view?.findViewById<TextView>(R.id.tv_status)?.setText(R.string.label_completed)
                    }
                }.start()
            }
            R.id.btn_choose_video -> {
                // Video is chosen as a single mp4 item rather than a folder tree.
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "video/mp4"
                startActivityForResult(intent, REQUEST_CODE_VIDEO)
            }
            R.id.btn_clear_video -> {
                view!!.findViewById<TextView>(R.id.tv_video_path).text = ""
            }
            R.id.btn_video_start -> {
                view!!.findViewById<TextView>(R.id.tv_status).setText(R.string.label_processing)
                val videoPath = view!!.findViewById<TextView>(R.id.tv_video_path).text as? String
                val modelPath = view!!.findViewById<TextView>(R.id.tv_model_path).text as? String

                // With no video path nothing starts, and the status label keeps the processing
                // text set above.
                if (videoPath != null) {
                    val confidence = getConfidence()
                    val frameRate = getFrameRate()
                    Thread {
                        Developer.verifyVideo(videoPath, modelPath, confidence, frameRate)
                        activity?.runOnUiThread {
                            view?.findViewById<TextView>(R.id.tv_status)?.setText(R.string.label_completed)
                        }
                    }.start()
                }
            }
        }
    }

    /**
     * Clamps the typed value to 1..120 and writes any corrected value back to the field: "abc"
     * parses to 0 and becomes 1, and "240" becomes 120.
     */
    fun getFrameRate(): Long {
        var frameRate = view!!.findViewById<EditText>(R.id.et_frame_rate).text.toString().toLongOrNull() ?: 0
        if (frameRate > 120)  {
            frameRate = 120
            view!!.findViewById<EditText>(R.id.et_frame_rate).setText(frameRate.toString())
        } else if (frameRate < 1) {
            frameRate = 1
            view!!.findViewById<EditText>(R.id.et_frame_rate).setText(frameRate.toString())
        }
        return frameRate
    }

    /**
     * Clamps to 0.4..0.9 in the same way: an empty field gives 0 and then 0.4, and "0.95" becomes
     * 0.9, both written back.
     */
    fun getConfidence(): Float {
        var confidence = view!!.findViewById<EditText>(R.id.et_confidence).text.toString().toFloatOrNull() ?: 0f
        if (confidence > 0.9f)  {
            confidence = 0.9f
            view!!.findViewById<EditText>(R.id.et_confidence).setText(confidence.toString())
        } else if (confidence < 0.4f) {
            confidence = 0.4f
            view!!.findViewById<EditText>(R.id.et_confidence).setText(confidence.toString())
        }
        return confidence
    }

    /**
     * Distinct codes tell onActivityResult which picker a result came from.
     */
    companion object {
        private const val REQUEST_CODE_FILE = 111
        private const val REQUEST_CODE_MOD = 112
        private const val REQUEST_CODE_VIDEO = 113
    }
}
