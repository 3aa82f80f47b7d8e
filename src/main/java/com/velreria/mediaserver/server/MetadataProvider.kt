/*
 * Names the metadata sources a library can use, each serialized under the lowercase string name
 * shown.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
enum class MetadataProvider {
    @SerialName("local-files")
    LOCAL_FILES,

    @SerialName("tmdb")
    TMDB,

    @SerialName("tvdb")
    TVDB,

    @SerialName("musicbrainz")
    MUSICBRAINZ,
}
