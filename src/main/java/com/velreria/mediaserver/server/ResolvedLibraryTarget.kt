/*
 * Plain, unserialized holder pairing a library category and root path with a relative path string
 * and a target path.
 */
package com.velreria.mediaserver.server

import java.nio.file.Path

data class ResolvedLibraryTarget(
    val category: LibraryCategory,
    val rootPath: Path,
    val relativePath: String,
    val targetPath: Path
)
