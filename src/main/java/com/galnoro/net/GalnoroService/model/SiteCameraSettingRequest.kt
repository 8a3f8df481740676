/*
 * Wraps one CameraSettingRequest together with the site id it applies to.
 */
package com.galnoro.net.GalnoroService.model

class SiteCameraSettingRequest(
    internal val siteId: String,
    internal val cameraSetting: CameraSettingRequest
    )
