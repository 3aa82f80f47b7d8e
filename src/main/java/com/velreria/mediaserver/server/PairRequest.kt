/*
 * Serializable payload holding a pairing key, optional password and device settings.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

/**
 * Only pairingKey is required; absent fields decode to the defaults below.
 */
@Serializable
data class PairRequest(
    val pairingKey: String,
    val password: String? = null,
    val rememberDevice: Boolean = false,
    val deviceName: String = "Android",
)
