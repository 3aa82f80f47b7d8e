/*
 * Reports where an uploaded file was written, under which name, and how many bytes.
 */
package com.velreria.mediaserver.server

import kotlinx.serialization.Serializable

@Serializable
data class UploadFileResponse(
    val targetPath: String,
    val fileName: String,
    val bytesWritten: Long,
)
