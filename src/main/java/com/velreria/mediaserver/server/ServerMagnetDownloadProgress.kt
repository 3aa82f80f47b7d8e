/*
 * Holds one snapshot of a running download and can render it as a one-line summary.
 */
package com.velreria.mediaserver.server

internal data class ServerMagnetDownloadProgress(
    val progressFraction: Float,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val downloadRateBytes: Long,
    val peerCount: Int,
    val stateLabel: String,
) {
    /**
     * Parts are joined with middle dots. A count of 1 gives "1 file" and 3 gives "3 files", and
     * peers follow the same rule. The total is shown only when it is positive.
     */
    fun toDetail(fileCount: Int): String = buildString {
        append(fileCount)
        append(" file")
        if (fileCount != 1) append('s')
        append(" · ")
        append(stateLabel)
        append(" · ")
        val downloaded = downloadedBytes.formatByteCount()
        if (totalBytes > 0) {
            append(downloaded)
            append(" / ")
            append(totalBytes.formatByteCount())
        } else {
            append(downloaded)
        }
        append(" · ")
        append(downloadRateBytes.formatByteCount())
        append("/s")
        append(" · ")
        append(if (peerCount == 1) "1 peer" else "$peerCount peers")
    }
}
