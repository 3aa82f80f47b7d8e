package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

/**
 * A library folder; rootPath is null until setup gives the category a folder.
 */
@Serializable
data class LibraryCategory(
    val id: String,
    val name: String,
    val type: LibraryType,
    val pinned: Boolean,
    val hasMedia: Boolean,
    val metadataLookup: Boolean,
    val metadataProvider: MetadataProvider,
    val metadataRefreshOnScan: Boolean,
    val rootPath: String?,
    val itemCount: Int,
)
