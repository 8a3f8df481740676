/*
 * A data class of account and password, so equality compares both fields.
 */
package com.galnoro.net.GalnoroService.model

data class LoginRequest (
    val account: String,
    val password: String
)
