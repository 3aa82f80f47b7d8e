/*
 * Replaces a category's metadata settings; unlike the category creation request, every field is
 * required.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMetadataPolicyRequest(
    val categoryId: String,
    val metadataLookup: Boolean,
    val metadataProvider: MetadataProvider,
    val metadataRefreshOnScan: Boolean,
)
