/*
 * Identifies the device a relayed notification goes to: provider, token, installation and name.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class PushRelayTarget(
    val provider: String,
    val token: String,
    val installationId: String,
    val deviceName: String,
)
