/*
 * Listens for the close-system-dialogs broadcast and logs a line when its "reason" extra is
 * "homekey" or "recentapps"; any other action or reason does nothing.
 */
package com.galnoro.mome

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class ExitReceiver : BroadcastReceiver() {
    val SYSTEM_DIALOG_REASON_KEY = "reason"
    val SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps"
    val SYSTEM_DIALOG_REASON_HOME_KEY = "homekey"
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == action) {
            // The extra may be absent, so null is checked before comparing.
            val reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY)
            if (reason != null) {
            if (reason == SYSTEM_DIALOG_REASON_HOME_KEY) {
                Log.i("ExitReceiver","Press Home Key")
            }
            if (reason == SYSTEM_DIALOG_REASON_RECENT_APPS) {
                Log.i("ExitReceiver","Press Back Key")
            } }
        }
    }
}
