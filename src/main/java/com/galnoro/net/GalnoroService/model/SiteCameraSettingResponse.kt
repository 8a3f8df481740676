/*
 * Holds a single ret value typed Any, so callers must cast it before use.
 */
package com.galnoro.net.GalnoroService.model

class SiteCameraSettingResponse(
    val ret: Any
)
