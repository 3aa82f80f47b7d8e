/*
 * Pairing details sent to clients: server name, key, QR payload, password requirement and relay
 * settings.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class PairingInfo(
    val serverName: String,
    val pairingKey: String,
    val qrPayload: String,
    val requiresPassword: Boolean,
    val relayMode: RelayMode,
    val relayEndpoint: String? = null,
    val lastRotatedAt: String? = null,
)
