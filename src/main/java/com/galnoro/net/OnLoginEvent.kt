/*
 * Carries one access token string, compared by value as a data class.
 */
package com.galnoro.net

data class OnLoginEvent(val access_token: String)
