/*
 * Serializable upload plan: category, resolved path, directories created, planned file count and
 * two boolean flags.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class UploadPlanResponse(
    val categoryId: String,
    val resolvedPath: String,
    val createdDirectories: List<String>,
    val plannedFiles: Int,
    val metadataLookup: Boolean,
    val pinned: Boolean,
)
