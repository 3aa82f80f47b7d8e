package com.velreria.mediaserver.server

import kotlinx.serialization.json.Json

fun jsonCodec(): Json {
    // ignoreUnknownKeys lets older builds read JSON carrying newer fields, and encodeDefaults
    // writes every field so saved files stay complete.
    return Json {
        prettyPrint = true
        encodeDefaults = true
        ignoreUnknownKeys = true
    }
}

/**
 * Returns a fresh list on each call with one category per built-in library type, each paired with
 * a different metadata provider.
 */
fun defaultBaseCategories(): List<LibraryCategory> {
    return listOf(
        LibraryCategory(
            "movies",
            "Movies",
            LibraryType.MOVIES,
            true,
            false,
            true,
            MetadataProvider.TMDB,
            true,
            null,
            0,
        ),
        LibraryCategory(
            "tv-shows",
            "TV Shows",
            LibraryType.TV_SHOWS,
            true,
            false,
            true,
            MetadataProvider.TVDB,
            true,
            null,
            0,
        ),
        LibraryCategory(
            "music",
            "Music",
            LibraryType.MUSIC,
            true,
            false,
            true,
            MetadataProvider.MUSICBRAINZ,
            true,
            null,
            0,
        ),
    )
}

internal fun FolderMode.toDisplayLabel(): String {
    // The when is exhaustive, so adding a FolderMode constant fails compilation until it gets a
    // label here.
    return when (this) {
        FolderMode.EXISTING_FOLDER -> "Existing folder"
        FolderMode.NEW_FOLDER -> "New folder"
        FolderMode.NEW_SUBFOLDER -> "New subfolder"
    }
}
