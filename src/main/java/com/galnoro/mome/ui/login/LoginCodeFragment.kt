/*
 * A login screen for one phone number, given at creation, plus a code typed by the user. Both are
 * sent through `LoginCodeTask` with this fragment as the `OnPost` callback. Tapping login shows a
 * progress bar. Success stores the returned token on the application and sends `OnLoginEvent` and
 * `OnLoginSuccess`. An error or failure shows a snackbar and sends `OnLoginFail`, and
 * `onUploadFinished` hides the progress bar.
 */
package com.galnoro.mome.ui.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import com.eightbitlab.rxbus.Bus
import com.google.gson.JsonElement
import com.galnoro.mome.MoMeApplication
import com.galnoro.mome.R
import com.galnoro.mome.server.LoginCodeTask
import com.galnoro.mome.server.OnPost
import com.galnoro.net.OnLoginEvent
import com.galnoro.net.OnLoginFail
import com.galnoro.net.OnLoginSuccess

/**
 * The single key used both to write the phone in `newInstance` and to read it in `onCreateView`.
 */
private const val ARG_PHONE = "phone"

class LoginCodeFragment : Fragment(), OnPost {
    companion object {
        /**
         * The phone goes into the arguments bundle rather than a field. `onCreateView` reads it
         * back from there each time the view is created.
         */
        fun newInstance(phone: String) =
                LoginCodeFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PHONE, phone)
                    }
                }
    }

    /**
     * Null when the fragment was made without a phone argument. The click handler uses `!!` on it,
     * so the fragment must be built through `newInstance`.
     */
    private var mPhoneNumber: String? = null

    private var rootView: View? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_login_code, container, false)
        // Read on each view creation, so the value always comes from the arguments bundle.
        mPhoneNumber = arguments?.getString(ARG_PHONE)
        rootView!!.findViewById<Button>(R.id.btn_login).setOnClickListener {
            showProgress(true)
            // The phone is fixed for the fragment, while the code is read from the field at click
            // time.
            LoginCodeTask.login(this,
                    mPhoneNumber!!, view!!.findViewById<EditText>(R.id.et_code).text.toString())
        }
        return rootView
    }

    private fun showProgress(show: Boolean) {
        // The fade uses the platform's short animation duration.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        view!!.findViewById<ProgressBar>(R.id.login_progress).apply {
            visibility = if (show) View.VISIBLE else View.GONE
        }
        view!!.findViewById<ProgressBar>(R.id.login_progress).animate()
                .setDuration(shortAnimTime)
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    // Visibility is applied again when the fade ends, so the bar settles in the
                    // requested state.
                    override fun onAnimationEnd(animation: Animator) {
                        view!!.findViewById<ProgressBar>(R.id.login_progress).apply {
                            visibility = if (show) View.VISIBLE else View.GONE
                        }
                    }
                })
    }


    override fun onUploadSuccess(result: JsonElement) {
        // Expects the success body to be a JSON object with a string `access_token`.
        MoMeApplication.instance.access_token =
                result.asJsonObject["access_token"].asString
        // Both events use the token just stored on the application, so they carry the same value.
        Bus.send(OnLoginEvent(MoMeApplication.instance.access_token))
        Bus.send(OnLoginSuccess(MoMeApplication.instance.access_token))
    }

    override fun onUploadError(errorCode: Int, msg: String, info: String) {
        // This relies on `rootView` having been set in `onCreateView`, so the result must not
        // arrive earlier.
        Snackbar.make(rootView!!, "Login Error $errorCode: $info", Snackbar.LENGTH_SHORT).show()
        Bus.send(OnLoginFail(msg))
    }

    override fun onUploadFailed(result: JsonElement) {
        Snackbar.make(rootView!!, "Login Error", Snackbar.LENGTH_SHORT).show()
        // Expects the failure body to carry a string `fetch_status`, which is passed on as the
        // failure message.
        Bus.send(OnLoginFail(result.asJsonObject["fetch_status"].asString))
    }

    override fun onUploadFinished() {
        // The only place the progress bar is hidden after a login attempt, so it depends on
        // `LoginCodeTask` calling this after each result.
        showProgress(false)
    }

}
