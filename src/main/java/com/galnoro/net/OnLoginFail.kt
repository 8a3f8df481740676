/*
 * Wraps a message string; it has the same shape as OnLoginDenied but is a distinct type.
 */
package com.galnoro.net

data class OnLoginFail(val msg: String)
