/*
 * Holds the server's answer to a pairing request as a data class that kotlinx.serialization can
 * encode and decode.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

/**
 * Decoding requires every field without a default, while sessionToken, relayEndpoint and expiresAt
 * fall back to null when absent.
 */
@Serializable
data class PairResponse(
    val serverName: String,
    val accepted: Boolean,
    val requiresPassword: Boolean,
    val sessionToken: String? = null,
    val rememberAllowed: Boolean,
    val relayMode: RelayMode,
    val relayEndpoint: String? = null,
    val expiresAt: String? = null,
    val message: String
)
