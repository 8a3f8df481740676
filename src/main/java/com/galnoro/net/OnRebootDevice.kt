/*
 * Names one device by its ID string, with data-class value equality.
 */
package com.galnoro.net

data class OnRebootDevice(val deviceId: String)
