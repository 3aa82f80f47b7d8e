/*
 * Holds the port, host names and browser choice one server run uses.
 */
package com.velreria.mediaserver.server

internal data class ServerRuntimeConfig(
    val port: Int,
    val bindHost: String?,
    val advertisedHost: String,
    val browserHost: String,
    val openBrowser: Boolean,
) {
    val browserUrl: String
        get() = "http://$browserHost:$port"
}
