/*
 * Holds four required strings for one site: valneVo and three videoCam fields.
 */
package com.galnoro.common.model

data class SiteDevices(
    val valneVo: String,
    val videoCam_0: String,
    val videoCam_1: String,
    val videoCam_2: String)
