/*
 * Chooses the ffmpeg arguments for a transcode target: video output to MP4, or audio to M4A.
 */
package com.velreria.mediaserver.server

enum class MediaTranscodeKind {
    VIDEO,
    AUDIO,
}
