/*
 * Serializable push-token registration payload; when the provider field is absent, decoding fills
 * in "fcm".
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRegistrationRequest(
    val provider: String = "fcm",
    val token: String,
    val installationId: String
)
