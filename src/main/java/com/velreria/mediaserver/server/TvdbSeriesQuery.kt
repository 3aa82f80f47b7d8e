/*
 * Title plus an optional year, the same inputs searchSeries takes.
 */
package com.velreria.mediaserver.server

data class TvdbSeriesQuery(
    val title: String,
    val year: Int?,
)
