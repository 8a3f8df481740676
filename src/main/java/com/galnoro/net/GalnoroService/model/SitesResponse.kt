/*
 * Pairs a site name with its id, and toString returns only the name.
 */
package com.galnoro.net.GalnoroService.model

class SitesResponse (
    val siteName: String,
    val siteId: String
    ){
    override fun toString(): String {
        return siteName;
    }
}
