/*
 * Serializable request that names a category and relative path, with optional title, summary and
 * string-keyed fields.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class ApplyMetadataRequest(
    val categoryId: String,
    val relativePath: String,
    val title: String? = null,
    val summary: String? = null,
    val fields: Map<String, String> = emptyMap(),
)
