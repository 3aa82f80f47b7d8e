/*
 * Holds a magnet import request decoded with kotlinx.serialization, where only primaryFolder and
 * magnetLink have no default, and builds progress labels and an UploadPlanRequest from it. The
 * labels describe the transfer before and after the magnet's files are known.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class MagnetImportRequest(
    val categoryId: String? = null,
    val categoryName: String? = null,
    val categoryType: LibraryType = LibraryType.MOVIES,
    val targetMode: UploadTargetMode = UploadTargetMode.NEW,
    val folderMode: FolderMode = FolderMode.NEW_FOLDER,
    val parentFolder: String? = null,
    val primaryFolder: String,
    val magnetLink: String,
    val metadataLookup: Boolean = true,
    val metadataProvider: MetadataProvider? = null,
    val metadataRefreshOnScan: Boolean? = null,
    val pinToMenu: Boolean = true
) {
    /**
     * Only CUSTOM libraries prefix the category name, and a null or blank name falls back to
     * "Custom": categoryName " " with folder "Films" gives "Custom / Films".
     */
    fun transferTitle(): String = if (categoryType == LibraryType.CUSTOM) {
        "${categoryName.orEmpty().ifBlank { "Custom" }} / $primaryFolder"
    } else {
        primaryFolder
    }

    fun preparationDetail(): String =
        "Resolving magnet metadata · ${folderMode.toDisplayLabel()} · $primaryFolder"

    /**
     * The plural follows the count: 1 gives "1 file", while 0 or 3 give "0 files" or "3 files".
     */
    fun transferDetail(fileCount: Int, resolvedPath: String): String =
        "$fileCount file${if (fileCount == 1) "" else "s"} · ${folderMode.toDisplayLabel()} · $resolvedPath"

    /**
     * Every field except magnetLink is copied, and the caller supplies fileNames.
     */
    fun toUploadPlanRequest(fileNames: List<String>): UploadPlanRequest = UploadPlanRequest(
        categoryId = categoryId,
        categoryName = categoryName,
        categoryType = categoryType,
        targetMode = targetMode,
        folderMode = folderMode,
        parentFolder = parentFolder,
        primaryFolder = primaryFolder,
        fileNames = fileNames,
        metadataLookup = metadataLookup,
        metadataProvider = metadataProvider,
        metadataRefreshOnScan = metadataRefreshOnScan,
        pinToMenu = pinToMenu
    )
}
