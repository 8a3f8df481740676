/*
 * An immutable pair of a version string and a name.
 */
package com.galnoro.net.GalnoroService.model

class VersionDataResponse (
    val version: String,
    val name: String
)
