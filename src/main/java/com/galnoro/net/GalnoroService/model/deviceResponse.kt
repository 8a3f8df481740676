/*
 * Carries one access token string with module-internal visibility.
 */
package com.galnoro.net.GalnoroService.model

class deviceResponse (
    internal val access_token: String
)
