/*
 * Immutable wrapper around one message string, compared by value.
 */
package com.galnoro.net

data class OnSocketError(val msg : String)
