/*
 * Kinds of library category, written in JSON as snake_case names; CUSTOM is the default in
 * category creation requests.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LibraryType {
    @SerialName("movies")
    MOVIES,

    @SerialName("tv_shows")
    TV_SHOWS,

    @SerialName("music")
    MUSIC,

    @SerialName("custom")
    CUSTOM,
}
