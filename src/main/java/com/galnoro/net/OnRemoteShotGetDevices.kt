/*
 * Holds site ID, device ID and index strings, compared by value as a data class.
 */
package com.galnoro.net

data class OnRemoteShotGetDevices(val siteId: String, val deviceId: String, val index:String)
