/*
 * Holds what fetching a magnet link yields, so that download can start without resolving the link
 * again.
 */
package com.velreria.mediaserver.server

internal data class ServerMagnetDownloadMetadata(
    val name: String,
    val torrentData: ByteArray,
    val files: List<ServerMagnetTorrentFile>,
    val totalSizeBytes: Long,
)
