/*
 * Bundles four camera values, all kept as strings rather than numbers.
 */
package com.galnoro.net.GalnoroService.model

class CameraSettingRequest (
    internal val role: String,
    internal val position: String,
    internal val rotation: String,
    internal val scale: String
)
