/*
 * Holds two strings, type and subType, readable only within this module.
 */
package com.galnoro.net.GalnoroService.model

class ApkVersionRequest (
    internal val type: String,
    internal val subType: String
)
