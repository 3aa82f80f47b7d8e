package com.velreria.mediaserver.server

import java.io.File

/**
 * Internal, so only code in this module can construct or read it.
 */
internal data class ServerDownloadedMagnetPayload(
    val name: String,
    val rootDirectory: File,
    val files: List<ServerDownloadedMagnetFile>
)
