/*
 * Holds base URLs for several environments in private fields behind read-only getters. init sets
 * server to the ali URL, which comes from the mome.server system property when that is defined and
 * from the built-in default otherwise.
 */
package com.galnoro.net.GalnoroService

object GalnoroServer {

    val prod: String
        get() = prodUrl

    val ali: String
        get() = aliUrl

    val dev: String
        get() = devUrl

    val local: String
        get() = localUrl

    val server: String
    get() = serverUrl;

    private var prodUrl = "https://prod.service.example"
    private var aliUrl = "https://main.service.example"
    private var devUrl = "https://dev.service.example"
    private var localUrl = "http://10.20.30.241:3000/"
    private var serverUrl = "https://main.service.example"
    init {
        prodUrl = "https://prod.service.example"
        // The object initializes on first access, so mome.server must be set before anything
        // touches GalnoroServer; later changes to the property are ignored.
        aliUrl = System.getProperty("mome.server", "https://main.service.example")
        devUrl = "https://dev.service.example"
        localUrl = "http://10.20.30.241:3000/"
        // GalnoroApi reads only server, so reassigning this selects the environment for every
        // GalnoroApi created afterwards.
        serverUrl = aliUrl
    }
}
