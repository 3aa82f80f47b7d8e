package com.velreria.mediaserver.server

data class TmdbMovie(
    val id: Int,
    val title: String,
    val overview: String?,
    val releaseDate: String?,
    val originalTitle: String?,
    val voteAverage: Double?,
    val popularity: Double?,
) {
    /**
     * The year of an ISO date such as "1979-05-25"; null when the date is missing or malformed.
     */
    val releaseYear: Int?
        get() = releaseDate?.take(4)?.toIntOrNull()
}
