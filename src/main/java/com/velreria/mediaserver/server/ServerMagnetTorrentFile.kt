/*
 * Holds one torrent entry's relative path, file name and byte size.
 */
package com.velreria.mediaserver.server

internal data class ServerMagnetTorrentFile(
    val relativePath: String,
    val fileName: String,
    val sizeBytes: Long,
)
