/*
 * An immutable pair of an integer code and a description string.
 */
package com.galnoro.net.GalnoroService.model

class ObjectResponse (
    val code: Int,
    val description: String
)
