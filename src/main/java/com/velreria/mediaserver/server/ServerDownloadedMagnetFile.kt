/*
 * Pairs a downloaded file's relative path and name with its local File.
 */
package com.velreria.mediaserver.server

import java.io.File

internal data class ServerDownloadedMagnetFile(
    val relativePath: String,
    val fileName: String,
    val localFile: File
) {
    /**
     * Everything before the last slash, or null at top level: "Show/S01/e1.mkv" gives "Show/S01",
     * while "e1.mkv" gives null.
     */
    val relativeDirectory: String?
        get() = relativePath.substringBeforeLast('/', "").takeIf(String::isNotBlank)
}
