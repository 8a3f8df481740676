/*
 * A mutable holder of a code plus a nullable result with site ids and device entries.
 */
package com.galnoro.net.GalnoroService.model

class DeviceReconnect {
    var code: Int = 0
    var result: ResultBean? = null

    class ResultBean {
        var siteId: String? = null

        /**
         * Defaults to a one-element array, so it is never empty unless reassigned.
         */
        var shareSiteId: Array<String> = arrayOf("")

        var deviceConfig: List<DeviceConfigBean>? = null

        class DeviceConfigBean {
            var role: String? = null

            var position: String? = null

            var deviceId: String? = null
        }
    }
}
