/*
 * Serializable status of the transcode pass: ffmpeg availability, run state, timestamps, last
 * error, transcoded file count and output root.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class MediaTranscodeStatus(
    val enabled: Boolean,
    val ffmpegAvailable: Boolean,
    val running: Boolean,
    val queued: Boolean,
    val detail: String,
    val updatedAtIso: String,
    val lastCompletedAtIso: String? = null,
    val lastError: String? = null,
    val transcodedFiles: Int = 0,
    val outputRoot: String,
)
