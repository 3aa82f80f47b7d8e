package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
private data class TranscodeArtifactManifest(
    val sourcePath: String,
    val analysisPath: String,
    val outputPath: String,
    val kind: String,
    val generatedAt: String,
)
