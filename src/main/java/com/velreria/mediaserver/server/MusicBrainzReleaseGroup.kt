/*
 * Release group with a required title and artist; the other four fields are nullable.
 */
package com.velreria.mediaserver.server

data class MusicBrainzReleaseGroup(
    val title: String,
    val artist: String,
    val primaryType: String?,
    val firstReleaseDate: String?,
    val disambiguation: String?,
    val score: Int?,
)
