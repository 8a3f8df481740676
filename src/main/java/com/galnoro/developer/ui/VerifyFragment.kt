/*
 * Lets a developer choose a model folder and run a verification, then shows the detected objects
 * for each key. btn_choose_model opens the document-tree picker. onActivityResult maps the chosen
 * tree to a folder under external storage and writes its path into tv_model_path. That text is the
 * only state linking the choice to btn_start. btn_start shows a progress bar and disables itself
 * while Developer.verifyFromOss runs. The callback then formats the result map and restores the UI
 * on the main thread.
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
import android.widget.ProgressBar
import android.widget.TextView
import com.galnoro.cognition.DetectedObject
import com.galnoro.common.R
import com.galnoro.developer.Developer
import java.io.File

class VerifyFragment : Fragment(), View.OnClickListener {

    companion object {
        /**
         * Tags the folder-picker request so that onActivityResult handles only its own result.
         */
        private const val REQUEST_CODE_VERIFY = 114
    }

    private var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.fragment_verify, container, false)

        rootView!!.findViewById<Button>(R.id.btn_choose_model).setOnClickListener(this)
        rootView!!.findViewById<Button>(R.id.btn_clear_model).setOnClickListener(this)
        rootView!!.findViewById<Button>(R.id.btn_start).setOnClickListener(this)

        return rootView
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btn_choose_model -> {
                // This action string opens the system folder picker, whose result is a tree URI.
                val intent = Intent("android.intent.action.OPEN_DOCUMENT_TREE")
                startActivityForResult(intent, REQUEST_CODE_VERIFY)
            }

            R.id.btn_clear_model -> {
                // Clearing leaves empty text, not null, in the field that btn_start reads.
                view!!.findViewById<TextView>(R.id.tv_model_path).run {
                    text = ""
                }
            }

            R.id.btn_start -> {
                // The safe cast gives null when the text is not a String. Nothing starts in that
                // case.
                val path = view!!.findViewById<TextView>(R.id.tv_model_path).text as? String

                path?.let {
                    view!!.findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE
                    // The button stays disabled until the callback re-enables it, which keeps runs
                    // from overlapping.
                    view!!.findViewById<Button>(R.id.btn_start).isEnabled = false

                    Developer.verifyFromOss(it) { map: Map<String, List<DetectedObject>>, failed ->
                        var resultStr = "Download Failed: $failed\n"

                        for((key, value) in map){
                            // Each key line lists its objects with confidence rounded to two
                            // decimals. For example, key a.jpg with one cat at 0.8734 gives
                            // "a.jpg: \n\t\tcat(0.87)". Several objects are joined with ", ".
                            val resultSingle = "$key: ${value.joinToString {
                                "\n\t\t${it.typeName}(%.2f)".format(it.confidence)
                            }}\n\n"
                            resultStr += resultSingle
                        }

                        // UI changes are posted to the main thread in case the callback arrives
                        // elsewhere. If the activity is gone, they are skipped.
                        activity?.runOnUiThread {
                            view!!.findViewById<TextView>(R.id.tv_result).run {
                                text = resultStr
                            }
                            view!!.findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                            view!!.findViewById<Button>(R.id.btn_start).isEnabled = true
                        }
                    }
                }
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_VERIFY){
            data?.data?.path?.let {
                val root = Environment.getExternalStorageDirectory()
                // Only the text after the last colon is kept and taken relative to external
                // storage. A path ending in primary:Models/v1 resolves to Models/v1 under that
                // root.
                val path = data?.data?.path?.split(":")?.last()

                val file = File(root, path)

                // Only directories are accepted. Anything else shows a snackbar and leaves
                // tv_model_path unchanged.
                if (file.isDirectory) {
                    val tvModel = view!!.findViewById<TextView>(R.id.tv_model_path)
                    tvModel.text = file.absolutePath
                } else {
                    Snackbar.make(rootView!!, "Not a Folder", Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }
}
