/*
 * JSON envelope wrapping the magnet import job snapshots that the manager lists.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class MagnetImportJobsResponse(
    val items: List<MagnetImportJobSnapshot>,
)
