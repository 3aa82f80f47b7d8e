package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

/**
 * The full description of one upload session:
 *
 *  - **Where it goes** – [targetMode] / [folderMode] / [parentFolder] / [primaryFolder].
 *  - **How it's labelled** – [categoryId] / [categoryName] / [categoryType] / [metadataProvider] /
 *    [metadataRefreshOnScan].
 *
 * [fileNames] lists the names of the files in the session.
 */
@Serializable
data class UploadPlanRequest(
    val categoryId: String? = null,
    val categoryName: String? = null,
    val categoryType: LibraryType = LibraryType.MOVIES,
    val targetMode: UploadTargetMode = UploadTargetMode.NEW,
    val folderMode: FolderMode = FolderMode.NEW_FOLDER,
    val parentFolder: String? = null,
    val primaryFolder: String,
    val fileNames: List<String>,
    val metadataLookup: Boolean = true,
    val metadataProvider: MetadataProvider? = null,
    val metadataRefreshOnScan: Boolean? = null,
    val pinToMenu: Boolean = true
)
