/*
 * Bundles a site, an index, a ratio and a device ID, all kept as strings.
 */
package com.galnoro.net

data class OnRemoteShot(val siteId: String, val index: String, val ratio: String, val deviceId: String)
