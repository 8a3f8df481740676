/*
 * Lets the user enter a phone number and request a verification code for it, then hands the number
 * to the host activity once the server confirms the code was sent. A tap on the login button shows
 * the spinner and starts a GetJsonTask with this fragment as its OnPost listener. The task's
 * callbacks report the outcome: success passes the number on, and other results show a Snackbar.
 * The host activity must implement OnPhoneSend; it is captured in onAttach.
 */
package com.galnoro.mome.ui.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import com.google.gson.JsonElement
import com.galnoro.mome.R
import com.galnoro.mome.server.GetJsonTask
import com.galnoro.mome.server.OnPost

class LoginPhoneFragment : Fragment(), OnPost {
    private var rootView: View? = null
    /**
     * Holds the host activity, set in onAttach; only the confirmed-success path calls it.
     */
    private var mOnPhoneSend: OnPhoneSend? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        try {
            // The cast uses the activity, not the context argument; a failed cast is rethrown with
            // a message naming the activity.
            mOnPhoneSend = activity as OnPhoneSend
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement OnPhoneSend")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_login_phone, container, false)
        // Each tap starts a new request. The field text is appended unencoded to the endpoint
        // path, so typing 13800000000 requests that number as the last path segment.
        rootView!!.findViewById<Button>(R.id.btn_login).setOnClickListener {
            showProgress(true)
            val task = GetJsonTask(this, "https://sms.example/sendcode/" + view!!.findViewById<EditText>(R.id.et_phone).text)
            task.execute()
        }
        return rootView
    }

    /**
     * Shows or hides the progress spinner with a fade animation.
     */
    private fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        // Visibility is set before the fade so a fade-in is seen. On hide the spinner disappears
        // at once, and the end listener sets the same state again.
        view!!.findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
        view!!.findViewById<ProgressBar>(R.id.login_progress).animate().setDuration(shortAnimTime).alpha(
                (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view!!.findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
            }
        })
    }

    /**
     * Only a JSON object whose "info" equals the expected confirmation string counts as sent. A
     * missing or different info falls through to the Snackbar with the raw result. With Gson,
     * asJsonObject throws if the result is not an object.
     */
    override fun onUploadSuccess(result: JsonElement) {
        val obj = result.asJsonObject
        if (obj.has("info")) {
            val infoMsg = obj.get("info")
            if (infoMsg.asString == "已发送") {
                // The number is read from the field when the response arrives, so an edit made
                // during the request changes what is passed on.
                mOnPhoneSend?.onPhoneSend(view!!.findViewById<EditText>(R.id.et_phone).text.toString())
                return
            }
        }
        Snackbar.make(rootView!!, "Sent Error: $result", Snackbar.LENGTH_SHORT)
                .show()
    }

    override fun onUploadError(errorCode: Int, msg: String, info: String) {
        Snackbar.make(rootView!!, "Sent Error $errorCode: $info", Snackbar.LENGTH_SHORT)
                .show()
    }

    override fun onUploadFailed(result: JsonElement) {
        Snackbar.make(rootView!!, "Sent Error", Snackbar.LENGTH_SHORT)
                .show()
    }

    override fun onUploadFinished() {
        // This is the only place the spinner is hidden.
        showProgress(false)
    }

    interface OnPhoneSend {
        fun onPhoneSend(phone: String)
    }

    companion object {
        fun newInstance(): LoginPhoneFragment {
            return LoginPhoneFragment()
        }
    }

}
