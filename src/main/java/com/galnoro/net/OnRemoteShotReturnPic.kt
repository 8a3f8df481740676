/*
 * Immutable value whose eight constructor fields drive its generated equality, hashing and copy.
 */
package com.galnoro.net

data class OnRemoteShotReturnPic(val siteId : String,val role : String,val index : String,val step : Int,val totalStep : Int,val desc : String, val imgData : String,val adminDeviceId : String)
