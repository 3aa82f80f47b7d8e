/*
 * Carries the id of one magnet import job as a kotlinx-serializable payload.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class MagnetImportActionRequest(
    val jobId: String
)
