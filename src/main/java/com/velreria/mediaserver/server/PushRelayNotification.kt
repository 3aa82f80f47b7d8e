/*
 * Notification content sent through the push relay; data carries extra string key-value pairs.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class PushRelayNotification(
    val eventType: String,
    val title: String,
    val body: String,
    val data: Map<String, String> = emptyMap(),
)
