/*
 * Serializable reply to a push-token registration, reporting whether it registered, the provider,
 * whether a relay is configured, and a message.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRegistrationResponse(
    val registered: Boolean,
    val provider: String,
    val relayConfigured: Boolean,
    val message: String
)
