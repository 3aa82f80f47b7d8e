package com.velreria.mediaserver.server

import java.nio.file.Path

/**
 * Pairs an absolute file path with its relative path string; visible only within this module.
 */
internal data class MetadataRefreshTarget(
    val path: Path,
    val relativePath: String,
)
