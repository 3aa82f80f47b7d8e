/*
 * Series search by title and optional year, yielding one result or null.
 */
package com.velreria.mediaserver.server

interface TvdbClient {
    val configured: Boolean
        get() = true

    fun searchSeries(
        title: String,
        year: Int?,
    ): TvdbSeries?
}
