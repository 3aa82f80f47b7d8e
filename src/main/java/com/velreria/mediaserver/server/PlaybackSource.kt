/*
 * One serializable playback option: display label, URL, MIME type and transcoded flag.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackSource(
    val id: String,
    val label: String,
    val url: String,
    val mimeType: String,
    val transcoded: Boolean
)
