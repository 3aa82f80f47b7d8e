/*
 * Persisted result of server setup: chosen root, server folder, setup time, and a relay mode that
 * defaults to AUTO.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class SetupState(
    val selectedRoot: String,
    val serverFolder: String,
    val initializedAt: String,
    val relayMode: RelayMode = RelayMode.AUTO,
    val relayEndpoint: String? = null,
)
