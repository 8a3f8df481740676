// Stand-in for Fabric (the crash-report service's host, not served here): keeps the kits it is given.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    val kits = ArrayList<Any>()

    @JvmStatic
    fun with(context: Context, vararg kits: Any) {
        this.kits.addAll(kits)
    }
}
