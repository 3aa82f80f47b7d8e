/*
 * Pairs a playback file path with the MIME type it is served as.
 */
package com.velreria.mediaserver.server

import java.nio.file.Path

data class TranscodePlaybackArtifact(
    val file: Path,
    val mimeType: String,
)
