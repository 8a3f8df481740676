/*
 * Runs a GET against a full caller-supplied URL rather than a sub-path.
 */
package com.galnoro.mome.server

class GetJsonTask(callback: OnPost?, private val mUrl: String): GetTask(callback){
    override fun subUrl(): String {
        return ""
    }

    override fun url() = mUrl
}
