/*
 * Holds pairing details as a serializable value; a missing relayEndpoint decodes as null.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class PairingQrResponse(
    val serverName: String,
    val pairingKey: String,
    val payload: String,
    val requiresPassword: Boolean,
    val relayMode: RelayMode,
    val relayEndpoint: String? = null,
)
