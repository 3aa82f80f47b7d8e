/*
 * Serializable payload pairing one category id with its list of item summaries.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class LibraryItemsResponse(
    val categoryId: String,
    val items: List<LibraryItemSummary>,
)
