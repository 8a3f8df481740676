/*
 * A login screen that sends the typed account and password through `LoginTask`, with this fragment
 * as the `OnPost` callback. Tapping login shows a progress bar and starts the request. On success
 * the token is stored on the application and broadcast on the bus. On error or failure a snackbar
 * is shown and `OnLoginFail` is sent. `onUploadFinished` hides the progress bar again, so it is
 * expected after either outcome.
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
import com.galnoro.mome.server.LoginTask
import com.galnoro.mome.server.OnPost
import com.galnoro.net.OnLoginEvent
import com.galnoro.net.OnLoginFail
import com.galnoro.net.OnLoginSuccess

class LoginAccountFragment : Fragment(), OnPost {
    companion object {
        fun newInstance(): LoginAccountFragment = LoginAccountFragment()
    }

    /**
     * Set in `onCreateView`. The callbacks use it with `!!`, so they must not arrive before the
     * view exists.
     */
    private var rootView: View? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_login_account, container, false)
        // The fields start empty; the click handler sends whatever they hold when it runs.
        rootView!!.findViewById<Button>(R.id.btn_login).setOnClickListener {
            // `view` is the same view as `rootView` once `onCreateView` has returned, so the `!!`
            // here holds for any click.
            showProgress(true)
            LoginTask.login(this,
                    view!!.findViewById<EditText>(R.id.et_account).text.toString(),
                    view!!.findViewById<EditText>(R.id.et_password).text.toString())
        }
        return rootView
    }


    private fun showProgress(show: Boolean) {
        // This uses the platform's short animation duration, so the fade matches other system
        // transitions.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        // Visibility is set before the fade starts and again in `onAnimationEnd`, so the bar ends
        // in the requested state once the alpha animation completes.
        view!!.findViewById<ProgressBar>(R.id.login_progress).apply {
            visibility = if (show) View.VISIBLE else View.GONE
        }
        view!!.findViewById<ProgressBar>(R.id.login_progress).animate()
                .setDuration(shortAnimTime)
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        view!!.findViewById<ProgressBar>(R.id.login_progress).apply {
                            visibility = if (show) View.VISIBLE else View.GONE
                        }
                    }
                })
    }

    override fun onUploadSuccess(result: JsonElement) {
        // Expects the success body to be a JSON object holding a string `access_token`.
        MoMeApplication.instance.access_token =
                result.asJsonObject["access_token"].asString
        // Both events read the value just stored on the application, so they carry the same token.
        Bus.send(OnLoginEvent(MoMeApplication.instance.access_token))
        Bus.send(OnLoginSuccess(MoMeApplication.instance.access_token))
    }

    override fun onUploadError(errorCode: Int, msg: String, info: String) {
        // The snackbar text shows the code and `info`, while the bus event carries `msg`.
        Snackbar.make(rootView!!, "Login Error $errorCode: $info", Snackbar.LENGTH_SHORT).show()
        Bus.send(OnLoginFail(msg))
    }

    override fun onUploadFailed(result: JsonElement) {
        Snackbar.make(rootView!!, "Login Error", Snackbar.LENGTH_SHORT).show()
        // Expects the failure body to be an object with a string `fetch_status`, which becomes the
        // failure message.
        Bus.send(OnLoginFail(result.asJsonObject["fetch_status"].asString))
    }

    override fun onUploadFinished() {
        // Hiding is left to this callback rather than the three result handlers, so the progress
        // bar depends on `LoginTask` calling it.
        showProgress(false)
    }
}
