package com.velreria.mediaserver.server

import java.nio.file.Path

/**
 * Pairs an absolute file path with its relative path string; visible only within this file.
 */
private data class MetadataRefreshTarget(
    val path: Path,
    val relativePath: String,
)
