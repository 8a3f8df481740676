/*
 * Shows an activity's name and its share code, which it fetches from MoMeApiManager each time the
 * fragment starts. A tap on the clipboard icon copies the displayed code. The id and name travel
 * in the arguments Bundle built by newInstance. The id is read in onCreateView, which runs before
 * onStart uses it.
 */
package com.galnoro.mome.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.galnoro.mome.R
import com.galnoro.mome.server.MoMeApiManager

class ActivityAuthorizationFragment : Fragment() {
    private var mActivityId: String? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_activity_authorization, container, false)

        // This must be set before fetchCode runs in onStart, which asserts the id is non-null.
        mActivityId = arguments?.getString(ARG_ACTIVITY_ID)

        rootView.findViewById<TextView>(R.id.tv_title).text = arguments?.getString(ARG_ACTIVITY_NAME)

        rootView.findViewById<ImageView>(R.id.iv_share_clipboard).setOnClickListener {
            val clipboard = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val clip = ClipData.newPlainText("message", view!!.findViewById<TextView>(R.id.tv_code).text)
            clipboard!!.primaryClip = clip

            Snackbar.make(rootView, R.string.msg_copied, Snackbar.LENGTH_SHORT)
                    .show()
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()

        // Fetching on every start means returning to this screen requests the code again.
        fetchCode()
    }

    private fun fetchCode() {
        // Failures are ignored, so tv_code keeps its previous text.
        MoMeApiManager.shareActivity(mActivityId!!, { activityCode: String, _ ->
            // Success
            // The screen may have been left before the code arrived.
            view?.findViewById<TextView>(R.id.tv_code)?.text = activityCode
        }, {
            // Error
        })
    }

    companion object {
        private const val ARG_ACTIVITY_ID = "activityId"
        private const val ARG_ACTIVITY_NAME = "activityName"

        /**
         * The values are stored as fragment arguments, so they are kept when the framework
         * recreates the fragment.
         */
        fun newInstance(activityId: String, activityName: String): ActivityAuthorizationFragment {
            val fragment = ActivityAuthorizationFragment()
            val args = Bundle()
            args.putString(ARG_ACTIVITY_ID, activityId)
            args.putString(ARG_ACTIVITY_NAME, activityName)
            fragment.arguments = args
            return fragment
        }
    }
}
