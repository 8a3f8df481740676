/*
 * Wraps a single message string, and equal messages compare equal as a data class.
 */
package com.galnoro.net

data class OnLoginDenied(val msg: String)
