/*
 * A mutable holder of a nullable device id, which stays null until assigned.
 */
package com.galnoro.net.GalnoroService.model

class prebindResponse{
    var deviceId: String? = null
}
