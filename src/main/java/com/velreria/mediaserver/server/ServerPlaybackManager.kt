/*
 * Turns a library category and relative path into playback choices for a client, then into the
 * concrete file to stream. resolvePlayback checks the target, lists a transcoded source when the
 * transcode manager returns an artifact and always an original source, each pointing at the stream
 * endpoint with its id in the query. resolveStreamAsset reads that source id back and picks either
 * the artifact or the original file. Both run the same directory and media checks before choosing.
 */
package com.velreria.mediaserver.server

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlin.io.path.nameWithoutExtension

internal class ServerPlaybackManager(
    private val service: MediaServerService,
    private val mediaTranscode: ServerMediaTranscodeManager,
) {
    fun resolvePlayback(categoryId: String, relativePath: String, host: String, port: Int): PlaybackDetailsResponse {
        val target = service.resolveLibraryTarget(categoryId, relativePath)
        // require throws IllegalArgumentException, so a directory or unsupported file is rejected
        // before any URL is built.
        require(!Files.isDirectory(target.targetPath)) { "Choose a media file to play" }
        require(target.targetPath.isAnalyzableMediaFile()) { "Selected file is not a supported media file" }

        // Form encoding keeps spaces, slashes and ampersands from breaking the query string; a
        // space becomes "+".
        val encodedCategoryId = encodeQueryValue(categoryId)
        val encodedRelativePath = encodeQueryValue(target.relativePath)

        // A transcoded entry is added first when present, so sources.first() makes it the
        // preferred source; the list is never empty because the original entry is always added.
        val sources = buildList {
            val transcode = mediaTranscode.playbackArtifactFor(target.targetPath)
            if (transcode != null) {
                add(
                    PlaybackSource(
                        id = "transcoded",
                        label = "Transcoded",
                        url = "http://$host:$port/api/playback/stream?categoryId=$encodedCategoryId&relativePath=$encodedRelativePath&source=transcoded",
                        mimeType = transcode.mimeType,
                        transcoded = true,
                    )
                )
            }
            add(
                PlaybackSource(
                    id = "original",
                    label = "Original",
                    url = "http://$host:$port/api/playback/stream?categoryId=$encodedCategoryId&relativePath=$encodedRelativePath&source=original",
                    mimeType = playbackContentType(target.targetPath),
                    transcoded = false,
                )
            )
        }

        return PlaybackDetailsResponse(
            categoryId = target.category.id,
            relativePath = target.relativePath,
            title = target.targetPath.nameWithoutExtension.ifBlank { target.targetPath.fileName.toString() },
            preferredSourceId = sources.first().id,
            sources = sources,
        )
    }

    fun resolveStreamAsset(categoryId: String, relativePath: String, sourceId: String?): PlaybackStreamAsset {
        val target = service.resolveLibraryTarget(categoryId, relativePath)
        require(!Files.isDirectory(target.targetPath)) { "Choose a media file to play" }
        require(target.targetPath.isAnalyzableMediaFile()) { "Selected file is not a supported media file" }

        // Any other value, including null, serves the original file.
        return if (sourceId.equals("transcoded", ignoreCase = true)) {
            val artifact = mediaTranscode.playbackArtifactFor(target.targetPath)
                ?: throw IllegalArgumentException("Transcoded playback is not available for this file")
            PlaybackStreamAsset(file = artifact.file, contentType = artifact.mimeType)
        } else {
            PlaybackStreamAsset(file = target.targetPath, contentType = playbackContentType(target.targetPath))
        }
    }
}

private fun encodeQueryValue(value: String): String {
    return URLEncoder.encode(value, StandardCharsets.UTF_8)
}

private fun playbackContentType(path: Path): String {
    // With no dot, substringAfterLast returns "", so such names reach the probe fallback;
    // "Clip.MKV" lowercases to "mkv" and maps to video/x-matroska.
    return when (path.fileName.toString().substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "m4v" -> "video/mp4"
        "mp4" -> "video/mp4"
        "mkv" -> "video/x-matroska"
        "avi" -> "video/x-msvideo"
        "mov" -> "video/quicktime"
        "webm" -> "video/webm"
        "m4a" -> "audio/mp4"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "flac" -> "audio/flac"
        else -> Files.probeContentType(path) ?: "application/octet-stream"
    }
}
