/*
 * Holds a single version string that is set at construction and never changed afterwards.
 */
package com.galnoro.net.GalnoroService.model

class ApkVersionResponse(
    val version: String,

)
