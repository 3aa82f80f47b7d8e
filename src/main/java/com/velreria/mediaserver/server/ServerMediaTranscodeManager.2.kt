package com.velreria.mediaserver.server

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Locale
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private fun MediaTranscodeKind.serializedName(): String = name.lowercase(Locale.ROOT)

/**
 * Returns null when the file is unreadable, is not a JSON object, or lists no video or audio
 * stream.
 */
private fun detectTranscodeKind(path: Path): MediaTranscodeKind? {
    val analysis = runCatching {
        val parsed = jsonCodec().parseToJsonElement(Files.readString(path, StandardCharsets.UTF_8)).jsonObject
        parsed
    }.getOrNull() ?: return null

    val streams = analysis["streams"]?.jsonArray.orEmpty()
    return when {
        // Video is checked first, so a file with both video and audio streams counts as VIDEO.
        streams.any { it.jsonObject["codec_type"]?.jsonPrimitive?.contentOrNull == "video" } -> MediaTranscodeKind.VIDEO
        streams.any { it.jsonObject["codec_type"]?.jsonPrimitive?.contentOrNull == "audio" } -> MediaTranscodeKind.AUDIO
        else -> null
    }
}

private fun sha1(value: String): String {
    val digest = MessageDigest.getInstance("SHA-1").digest(value.toByteArray(StandardCharsets.UTF_8))
    // Masking with 0xFF keeps negative bytes as two hex digits, giving 40 lowercase characters.
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }
}
