/*
 * Series record with id and name required and all other fields nullable.
 */
package com.velreria.mediaserver.server

data class TvdbSeries(
    val id: String,
    val name: String,
    val overview: String?,
    val year: Int?,
    val status: String?,
    val network: String?,
    val score: Double?,
)
