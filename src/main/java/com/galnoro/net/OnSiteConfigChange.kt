/*
 * Immutable wrapper around one config string, compared by that string's value.
 */
package com.galnoro.net

data class OnSiteConfigChange(val config : String)
