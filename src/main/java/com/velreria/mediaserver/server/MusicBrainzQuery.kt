/*
 * Bundles an artist and an album into one value-compared data object.
 */
package com.velreria.mediaserver.server

data class MusicBrainzQuery(
    val artist: String,
    val album: String,
)
