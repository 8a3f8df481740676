/*
 * Shows the bundled privacy policy page from the app's assets in a WebView, loading it again each
 * time the view is created.
 */
package com.galnoro.mome.ui.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.galnoro.mome.R

class PrivacyFragment: Fragment() {
    private lateinit var rootView: View
    companion object {
        fun newInstance() = PrivacyFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_privacy, container, false)
        rootView.findViewById<WebView>(R.id.webview).loadUrl("file:///android_asset/privacy.html")
        return rootView
    }

}
