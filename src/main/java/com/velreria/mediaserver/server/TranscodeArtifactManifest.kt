/*
 * Serializable record linking a transcode output path to its source and analysis paths.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
internal data class TranscodeArtifactManifest(
    val sourcePath: String,
    val analysisPath: String,
    val outputPath: String,
    val kind: String,
    val generatedAt: String,
)
