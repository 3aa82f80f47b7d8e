package com.velreria.mediaserver.server

import java.nio.file.Path

data class MediaTranscodeTarget(
    val sourceFile: Path,
    val outputDirectory: Path,
    val outputFile: Path,
    val kind: MediaTranscodeKind,
) {
    /**
     * VIDEO gives H.264 with AAC in MP4, AUDIO gives AAC in M4A; faststart lets playback begin
     * before the whole file has arrived.
     */
    fun command(ffmpegPath: String): List<String> = buildList {
        // -nostdin stops ffmpeg from reading the console, and -y overwrites a leftover output
        // file.
        addAll(listOf(ffmpegPath, "-nostdin", "-y", "-i", sourceFile.toString()))
        when (kind) {
            // The trailing ? makes the audio map optional, so a video with no sound still
            // converts.
            MediaTranscodeKind.VIDEO -> addAll(listOf("-map", "0:v:0", "-map", "0:a:0?", "-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p"))
            MediaTranscodeKind.AUDIO -> addAll(listOf("-map", "0:a:0", "-vn"))
        }
        addAll(listOf("-c:a", "aac", "-b:a", "192k", "-movflags", "+faststart", outputFile.toString()))
    }
}
