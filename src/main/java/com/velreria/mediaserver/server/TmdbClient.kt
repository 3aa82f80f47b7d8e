package com.velreria.mediaserver.server

interface TmdbClient {
    val configured: Boolean
        get() = true

    /**
     * Returns null when no movie is found; a null year means no year was supplied.
     */
    fun searchMovie(
        title: String,
        year: Int?,
    ): TmdbMovie?
}
