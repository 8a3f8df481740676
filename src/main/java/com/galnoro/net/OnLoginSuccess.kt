/*
 * Carries an access token; its field matches OnLoginEvent, yet the two types stay distinct.
 */
package com.galnoro.net

data class OnLoginSuccess(val access_token: String)
