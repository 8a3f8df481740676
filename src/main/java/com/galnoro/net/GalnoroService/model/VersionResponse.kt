/*
 * Wraps a single VersionDataResponse under the data property.
 */
package com.galnoro.net.GalnoroService.model

class VersionResponse(
    val data: VersionDataResponse,
)
