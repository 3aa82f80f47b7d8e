/*
 * Serializable playback details for one item, listing its sources and the preferred source's id.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackDetailsResponse(
    val categoryId: String,
    val relativePath: String,
    val title: String,
    val sources: List<PlaybackSource>,
    val preferredSourceId: String
)
