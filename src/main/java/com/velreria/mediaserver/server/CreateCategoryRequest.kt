package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

/**
 * A null provider or refresh flag leaves the category's current value, or its type's default.
 */
@Serializable
data class CreateCategoryRequest(
    val name: String,
    val type: LibraryType = LibraryType.CUSTOM,
    val pinned: Boolean = true,
    val metadataLookup: Boolean = true,
    val metadataProvider: MetadataProvider? = null,
    val metadataRefreshOnScan: Boolean? = null,
)
