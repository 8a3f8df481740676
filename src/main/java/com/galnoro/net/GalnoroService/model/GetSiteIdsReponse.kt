/*
 * A mutable code, site-id list and description, which default to zero, an empty list and an empty
 * string.
 */
package com.galnoro.net.GalnoroService.model

class GetSiteIdsReponse {
    var code: Int = 0
    var result: List<String> = emptyList()
    var description: String = ""
}
