/*
 * Serializable summary of one scanned category, with a nullable rootPath and an item count kept
 * separate from the hasMedia flag.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class ScanCategoryResult(
    val categoryId: String,
    val name: String,
    val rootPath: String?,
    val itemCount: Int,
    val hasMedia: Boolean,
)
