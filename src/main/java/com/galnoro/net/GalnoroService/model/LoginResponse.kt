/*
 * Holds one access token string, visible only inside this module.
 */
package com.galnoro.net.GalnoroService.model

class LoginResponse (
     internal val access_token: String
)
