/*
 * Tells clients whether a metadata provider is configured, with an explanatory message.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class ProviderStatus(
    val provider: MetadataProvider,
    val configured: Boolean,
    val message: String,
)
