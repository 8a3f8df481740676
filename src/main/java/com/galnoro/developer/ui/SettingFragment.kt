/*
 * Shows a single button that leaves developer mode. The button hands the hosting activity to
 * Developer.exitDeveloperMode.
 */
package com.galnoro.developer.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.galnoro.common.R
import com.galnoro.developer.Developer

class SettingFragment : Fragment(), View.OnClickListener {
    private var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false)

        rootView!!.findViewById<Button>(R.id.btn_leave).setOnClickListener(this)

        return rootView
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btn_leave -> {
                // The safe cast passes null instead of throwing when the host is not a
                // DeveloperActivity.
                Developer.exitDeveloperMode(activity as? DeveloperActivity)
            }
        }
    }
}
