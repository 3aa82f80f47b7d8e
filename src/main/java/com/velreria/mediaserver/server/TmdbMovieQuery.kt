/*
 * A movie title with an optional year; the service tests record searchMovie calls as these.
 */
package com.velreria.mediaserver.server

data class TmdbMovieQuery(
    val title: String,
    val year: Int?,
)
