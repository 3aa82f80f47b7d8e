/*
 * Serializable summary of one library entry: its path, directory flag, counts and a nullable
 * modification time.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class LibraryItemSummary(
    val id: String,
    val name: String,
    val relativePath: String,
    val isDirectory: Boolean,
    val childCount: Int,
    val fileCount: Int,
    val modifiedAt: String?,
)
