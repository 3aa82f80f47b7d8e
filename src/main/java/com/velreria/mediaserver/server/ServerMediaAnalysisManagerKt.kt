@file:JvmName("ServerMediaAnalysisManagerKt")

package com.velreria.mediaserver.server

import java.nio.file.Path
import java.util.Locale
import kotlin.io.path.name

fun Path.isAnalyzableMediaFile(): Boolean {
    // Files with no dot get an empty extension and are rejected; matching ignores case, so
    // "MOVIE.MKV" qualifies.
    val extension = fileName.toString().substringAfterLast('.', "").lowercase(Locale.US)
    return extension in setOf("mkv", "mp4", "avi", "mov", "m4v", "webm", "mp3", "flac", "m4a", "wav")
}

/**
 * For "a.mkv" this gives "a.mkv.castara.analysis.json" in the same directory.
 */
fun Path.analysisSidecarPath(): Path =
    resolveSibling("${name}.castara.analysis.json")
