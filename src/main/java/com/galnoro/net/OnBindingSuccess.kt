/*
 * Carries the device, site, role and integer position, the same four fields that binding_success
 * sends.
 */
package com.galnoro.net

data class OnBindingSuccess(val deviceId:String,val siteId : String,val role:String,val position:Int)
