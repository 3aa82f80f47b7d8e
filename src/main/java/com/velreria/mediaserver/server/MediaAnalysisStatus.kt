/*
 * Serializable status of media analysis: whether it is enabled, available, running or queued,
 * timestamps, last error and analyzed file count.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class MediaAnalysisStatus(
    val enabled: Boolean,
    val available: Boolean,
    val running: Boolean,
    val queued: Boolean,
    val detail: String,
    val updatedAt: String,
    val completedAt: String? = null,
    val error: String? = null,
    val analyzedFiles: Int = 0,
)
