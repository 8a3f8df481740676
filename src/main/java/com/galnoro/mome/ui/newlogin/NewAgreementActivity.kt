/*
 * Shows the bundled privacy page in a WebView built in code and added to agreement_content, and
 * the back button finishes the activity.
 */
package com.galnoro.mome.ui.newlogin

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout

import com.galnoro.mome.R

import kotlinx.android.synthetic.main.activity_agreement.*

/**
 * 查看协议
 */
class NewAgreementActivity : AppCompatActivity(),View.OnClickListener {

    var webView: WebView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
        // The WebView is built here in code instead of coming from the layout, so onDestroy takes
        // care of all of its teardown.
        webView = WebView(this)
        agreement_back.setOnClickListener(this)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        agreement_content.addView(webView, params)
        webView!!.loadUrl("file:///android_asset/privacy.html")

    }

    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.agreement_back->{
                finish()
            }
        }
    }

    override fun onDestroy() {
        if (webView != null) {
            // The WebView is detached from its parent before destroy() and the reference is set to
            // null, so a second call skips this block.
            webView!!.clearHistory()
            agreement_content.removeView(webView)
            webView!!.destroy()
            webView = null
        }
        super.onDestroy()
    }

}
