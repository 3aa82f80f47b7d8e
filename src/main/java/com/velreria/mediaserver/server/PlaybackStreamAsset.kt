package com.velreria.mediaserver.server

import java.nio.file.Path

/**
 * The file to stream and the content type it is served as.
 */
internal data class PlaybackStreamAsset(
    val file: Path,
    val contentType: String,
)
