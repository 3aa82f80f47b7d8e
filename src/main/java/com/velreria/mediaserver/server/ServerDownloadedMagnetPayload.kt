package com.velreria.mediaserver.server

import java.io.File

/**
 * Private, so only code in this file can construct or read it.
 */
private data class ServerDownloadedMagnetPayload(
    val name: String,
    val rootDirectory: File,
    val files: List<ServerDownloadedMagnetFile>
)
