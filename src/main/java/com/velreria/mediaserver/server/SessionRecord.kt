package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

/**
 * A paired device's session; the push fields stay null until the device registers a token.
 */
@Serializable
data class SessionRecord(
    val token: String,
    val deviceName: String,
    val createdAt: String,
    val expiresAt: String,
    val pushProvider: String? = null,
    val pushToken: String? = null,
    val pushInstallationId: String? = null,
    val pushUpdatedAt: String? = null,
)
