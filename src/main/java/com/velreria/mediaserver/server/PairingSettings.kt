package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

/**
 * A fresh state gets a generated pairing key and no password.
 */
@Serializable
data class PairingSettings(
    val serverName: String = "Castara",
    val pairingKey: String = generatePairingKey(),
    val requiresPassword: Boolean = false,
    val passwordHash: String? = null,
    val passwordSalt: String? = null,
    val lastRotatedAt: String? = null,
)
