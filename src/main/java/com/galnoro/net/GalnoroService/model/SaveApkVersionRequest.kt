/*
 * Ties an APK version to a site, a device and a role.
 */
package com.galnoro.net.GalnoroService.model

class SaveApkVersionRequest (
    internal val siteId: String,
    internal val deviceId: String,
    internal val role: String,
    internal val apkVersion: String
)
