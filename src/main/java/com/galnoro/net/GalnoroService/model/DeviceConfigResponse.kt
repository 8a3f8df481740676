/*
 * A mutable holder that pairs an integer code with an optional result of per-device id, position
 * and role entries.
 */
package com.galnoro.net.GalnoroService.model

class DeviceConfigResponse {


    var code: Int = 0
    var result: ResultBean? = null
    class ResultBean {
        var deviceConfig: List<DeviceConfigBean>? = null

        class DeviceConfigBean {
            var deviceId: String? = null
            var position: String? = null
            var role: String? = null
        }
    }
}
