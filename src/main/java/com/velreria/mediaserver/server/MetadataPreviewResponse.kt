package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

/**
 * available is false when nothing was found; message then says why.
 */
@Serializable
data class MetadataPreviewResponse(
    val categoryId: String,
    val relativePath: String,
    val provider: MetadataProvider,
    val available: Boolean,
    val title: String? = null,
    val summary: String? = null,
    val fields: Map<String, String> = emptyMap(),
    val message: String,
)
