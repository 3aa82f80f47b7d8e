/*
 * Holds the settings for initializing a server, encoded and decoded by kotlinx.serialization.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

/**
 * Only destinationPath is required; absent fields take these defaults, and password and
 * relayEndpoint may be null.
 */
@Serializable
data class InitializeServerRequest(
    val destinationPath: String,
    val serverName: String = "Castara",
    val password: String? = null,
    val relayMode: RelayMode = RelayMode.AUTO,
    val relayEndpoint: String? = null,
    val metadataLookupDefaults: Boolean = true
)
