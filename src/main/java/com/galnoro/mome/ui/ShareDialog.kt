/*
 * Shows a full-screen share sheet with three choices, forwards each tap to `listener`, and closes
 * on back or on a touch released above the panel. The dialog is made non-cancelable, so both ways
 * of closing are handled by the overrides below rather than by the default dialog behaviour.
 */
package com.galnoro.mome.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.galnoro.mome.R

class ShareDialog(context: Context) : AlertDialog(context, R.style.Dialog), View.OnClickListener {

    /**
     * May stay null; taps on the three options then do nothing.
     */
    var listener: ShareListener? = null

    init {
        // With this false, neither back nor an outside touch closes the dialog by default, so
        // `onBackPressed` and `onTouchEvent` call `dismiss()` themselves.
        setCancelable(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_share)
        window!!.setWindowAnimations(R.style.mystyle)
        window!!.decorView.setPadding(0, 0, 0, 0)
        //铺满整个窗口
        val lp = window!!.attributes
        // Filling the whole window lets touches above the panel reach `onTouchEvent` instead of
        // falling outside the dialog.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        window!!.attributes = lp
        findViewById<TextView>(R.id.share_code).setOnClickListener(this)
        findViewById<TextView>(R.id.share_wx).setOnClickListener(this)
        findViewById<TextView>(R.id.share_wxpyq).setOnClickListener(this)
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.share_code -> listener?.codeShareListener()
            R.id.share_wx -> listener?.wxShareListener()
            R.id.share_wxpyq -> listener?.wxPyqShareListener()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The dialog is non-cancelable, so `super.onBackPressed()` does not close it and this call
        // is what closes it.
        dismiss()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The touch y is compared with this top edge, so a release anywhere above the panel counts
        // as outside.
        val panelTop = findViewById<LinearLayout>(R.id.share_dialog_layout).top
        val y = event?.y?.toInt() ?: throw NullPointerException()

        if (event.action == MotionEvent.ACTION_UP) {
            if (y < panelTop) {
                //点击之外的位置
                dismiss()
            }
        }
        // Every touch event is consumed, whether or not it closed the dialog.
        return true
    }

    interface ShareListener {
        fun codeShareListener()
        fun wxShareListener()
        fun wxPyqShareListener()
    }
}
