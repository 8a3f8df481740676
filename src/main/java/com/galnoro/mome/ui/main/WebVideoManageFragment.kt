/*
 * A fragment that loads one URL, passed in its arguments bundle, into a WebView with JavaScript
 * enabled; newInstance builds it so the URL is kept with the fragment's arguments.
 */
package com.galnoro.mome.ui.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.galnoro.mome.R

/**
 * Shows the activity's page, where its videos are managed, in a WebView.
 */
class WebVideoManageFragment : Fragment() {
    companion object {
        private const val ARG_URL = "url"

        /**
         * The URL is stored under ARG_URL, which onCreateView reads back when it builds the view.
         */
        fun newInstance(url: String) = WebVideoManageFragment().apply {
            arguments = Bundle().apply { putString(ARG_URL, url) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_web_video_manage, container, false)
        val webView = rootView.findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(arguments!!.getString(ARG_URL))
        return rootView
    }
}
