/*
 * Serializable immutable record of one import job: its text, status, state, cancel and retry
 * flags, and an update time kept as a string.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

/**
 * The last three fields default to null, so callers may leave them out.
 */
@Serializable
data class MagnetImportJobSnapshot(
    val id: String,
    val title: String,
    val detail: String,
    val status: String,
    val state: MagnetImportState,
    val cancelable: Boolean,
    val retryable: Boolean,
    val succeeded: Boolean,
    val updatedAt: String,
    val categoryId: String? = null,
    val resolvedPath: String? = null,
    val fileCount: Int? = null
)
