/*
 * Supplies shared defaults: a JSON codec setup, three pinned starter categories, and display
 * labels for folder modes.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.json.Json

fun jsonCodec(): Json {
    return Json {
        prettyPrint = true
        encodeDefaults = true
        // Decoding skips keys that the target classes do not declare rather than throwing.
        ignoreUnknownKeys = true
    }
}

/**
 * Each category starts with no media, no root path and zero items, has lookup and refresh-on-scan
 * on, and gets a provider by type: TMDB for movies, TVDB for TV, MusicBrainz for music.
 */
fun defaultBaseCategories(): List<LibraryCategory> {
    return listOf(
        LibraryCategory(
            id = "movies",
            name = "Movies",
            type = LibraryType.MOVIES,
            pinned = true,
            hasMedia = false,
            metadataLookup = true,
            metadataProvider = MetadataProvider.TMDB,
            metadataRefreshOnScan = true,
            rootPath = null,
            itemCount = 0,
        ),
        LibraryCategory(
            id = "tv-shows",
            name = "TV Shows",
            type = LibraryType.TV_SHOWS,
            pinned = true,
            hasMedia = false,
            metadataLookup = true,
            metadataProvider = MetadataProvider.TVDB,
            metadataRefreshOnScan = true,
            rootPath = null,
            itemCount = 0,
        ),
        LibraryCategory(
            id = "music",
            name = "Music",
            type = LibraryType.MUSIC,
            pinned = true,
            hasMedia = false,
            metadataLookup = true,
            metadataProvider = MetadataProvider.MUSICBRAINZ,
            metadataRefreshOnScan = true,
            rootPath = null,
            itemCount = 0,
        ),
    )
}

internal fun FolderMode.toDisplayLabel(): String {
    // There is no else branch, so any new FolderMode value must get a label here before this
    // compiles.
    return when (this) {
        FolderMode.EXISTING_FOLDER -> "Existing folder"
        FolderMode.NEW_FOLDER -> "New folder"
        FolderMode.NEW_SUBFOLDER -> "New subfolder"
    }
}
