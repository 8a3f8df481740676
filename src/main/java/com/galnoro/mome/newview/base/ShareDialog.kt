/*
 * Shows a full-screen, non-cancelable share sheet and passes the user's choice to a ShareListener.
 * onCreate inflates the layout, stretches the window over the whole screen and wires three buttons
 * to onClick, which calls the matching listener method. A touch released above the panel, or the
 * back key, closes the dialog. The listener is set from outside and may be null, in which case
 * taps do nothing.
 */
package com.galnoro.mome.newview.base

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

    var listener: ShareListener ?= null

    init {
        // Tapping outside and the back key do not cancel by default, so onBackPressed and
        // onTouchEvent below close the dialog themselves.
        setCancelable(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_share)
        val window = window
        // The window is created with the dialog, so it is present by the time onCreate runs.
        window!!.setWindowAnimations(R.style.mystyle)

        // Removes the default inset and makes the window match the parent, so the empty area above
        // the share panel is part of this window and its touches reach onTouchEvent.
        window.decorView.setPadding(0, 0, 0, 0)
        val lp = window.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = lp

        findViewById<TextView>(R.id.share_code).setOnClickListener(this)
        findViewById<TextView>(R.id.share_wx).setOnClickListener(this)
        findViewById<TextView>(R.id.share_wxpyq).setOnClickListener(this)

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Because the dialog is not cancelable, super does not close it, so this explicit dismiss
        // is what makes the back key work.
        dismiss()
    }

    // Dismisses the dialog when a touch is released above the share panel
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // top is measured from the panel's parent. The comparison assumes that parent starts at
        // the window's top edge, where the event's y is measured from.
        val top = findViewById<LinearLayout>(R.id.share_dialog_layout).top
        // A null event throws here.
        val y = event?.y!!.toInt()
        if (event.action == MotionEvent.ACTION_UP) {
            if (y < top) {
                dismiss()
            }
        }
        // Returns true for every event, so touches inside the panel are also reported as handled.
        return true
    }

    /**
     * Only the three IDs wired in onCreate reach this method, and any other ID is ignored.
     */
    override fun onClick(v: View) {
        when(v.id) {
            R.id.share_code-> {
                listener?.codeShareListener()
            }
            R.id.share_wx-> {
                listener?.wxShareListener()
            }
            R.id.share_wxpyq-> {
                listener?.wxPyqShareListener()
            }
        }
    }

    interface ShareListener {
        fun codeShareListener()
        fun wxShareListener()
        fun wxPyqShareListener()
        /**
         * No view in this dialog calls this method.
         */
        fun urlShareListener()
    }
}
