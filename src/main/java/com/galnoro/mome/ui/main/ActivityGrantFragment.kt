/*
 * A fragment where the user types a code and asks MoMeApiManager to grant an activity with it. The
 * host must implement OnActivityGrant, which onAttach checks by casting. On success the server's
 * reply string is shown and onGrant is called. On failure only the error message is shown, and the
 * host is not notified.
 */
package com.galnoro.mome.ui.main

import android.content.Context
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.galnoro.mome.R
import com.galnoro.mome.server.MoMeApiManager

class ActivityGrantFragment : Fragment() {
    private var rootView: View? = null
    private var mOnActivityGrant: OnActivityGrant? = null

    companion object {
        fun newInstance(): ActivityGrantFragment {
            return ActivityGrantFragment()
        }
    }

    interface OnActivityGrant {
        fun onGrant()
    }


    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            // The host activity is cast here, and a mismatch is rethrown with a message naming it.
            mOnActivityGrant = activity as OnActivityGrant
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement mOnActivityGrant")
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_activity_grant, container, false)
        rootView!!.findViewById<Button>(R.id.btn_grant).setOnClickListener {
            // The code is passed on exactly as typed, even when empty.
            val code = rootView!!.findViewById<EditText>(R.id.et_code).text.toString()
            grantActivity(code)
        }
        return rootView
    }

    private fun grantActivity(code: String) {
        MoMeApiManager.grantActivity(code, { resp: String ->
            Snackbar.make(rootView!!, resp, Snackbar.LENGTH_LONG).show()
            mOnActivityGrant?.onGrant()
        }) { errorMessage: String ->
            Snackbar.make(rootView!!, errorMessage, Snackbar.LENGTH_LONG).show()

        }

    }


}
