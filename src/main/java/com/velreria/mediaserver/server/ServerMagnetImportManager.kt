package com.velreria.mediaserver.server

import com.frostwire.jlibtorrent.TorrentStatus
import java.util.Locale

private const val METADATA_TIMEOUT_SECONDS = 45
private const val HANDLE_LOOKUP_ATTEMPTS = 50
private const val HANDLE_LOOKUP_DELAY_MILLIS = 200L
private const val PROGRESS_POLL_MILLIS = 1_000L

/**
 * Yields a target only for sessions whose provider is "fcm" in any case and that have a non-blank
 * token and installation id; otherwise null.
 */
private fun SessionRecord?.toPushRelayTarget(): PushRelayTarget? {
    val session = this ?: return null
    val provider = session.pushProvider?.trim()?.takeIf { it.isNotBlank() } ?: return null
    if (!provider.equals("fcm", ignoreCase = true)) return null
    val token = session.pushToken?.trim()?.takeIf { it.isNotBlank() } ?: return null
    val installationId = session.pushInstallationId?.trim()?.takeIf { it.isNotBlank() } ?: return null
    return PushRelayTarget(
        provider = provider.lowercase(Locale.ROOT),
        token = token,
        installationId = installationId,
        deviceName = session.deviceName,
    )
}

private fun shouldDispatchNotification(
    previous: MagnetImportJobSnapshot?,
    next: MagnetImportJobSnapshot,
): Boolean {
    // The first snapshot for a job always notifies.
    if (previous == null) return true
    if (previous.state != next.state) return true

    // Within the same state, downloads notify only when progress crosses a 10% boundary, which
    // keeps per-second polls from flooding pushes.
    return when (next.state) {
        MagnetImportState.DOWNLOADING -> {
            downloadProgressBucket(previous.status) != downloadProgressBucket(next.status)
        }
        MagnetImportState.UPLOADING -> {
            previous.status != next.status
        }
        else -> {
            previous.status != next.status || previous.detail != next.detail
        }
    }
}

/**
 * Maps a "NN%" status to a tens bucket: "37%" gives 3, "100%" gives 10, and anything unparsable
 * gives -1.
 */
private fun downloadProgressBucket(status: String): Int {
    return status
        .removeSuffix("%")
        .toIntOrNull()
        ?.coerceIn(0, 100)
        ?.div(10)
        ?: -1
}

private fun MagnetImportJobSnapshot.toPushRelayNotification(serverName: String): PushRelayNotification {
    return PushRelayNotification(
        eventType = toEventType(state),
        title = "$serverName · $title",
        body = "$status · $detail",
        data = buildMap {
            put("jobId", id)
            put("title", title)
            put("body", "$status · $detail")
            put("state", state.name.lowercase(Locale.ROOT))
            put("status", status)
            put("detail", detail)
            put("cancelable", cancelable.toString())
            put("retryable", retryable.toString())
            put("succeeded", succeeded.toString())
            put("updatedAt", updatedAt)
            categoryId?.let { put("categoryId", it) }
            resolvedPath?.let { put("resolvedPath", it) }
            fileCount?.let { put("fileCount", it.toString()) }
        },
    )
}

private fun toEventType(state: MagnetImportState): String = when (state) {
    MagnetImportState.QUEUED -> "magnet.queued"
    MagnetImportState.FETCHING_METADATA -> "magnet.metadata"
    MagnetImportState.PLANNING -> "magnet.planning"
    MagnetImportState.DOWNLOADING -> "magnet.download-progress"
    MagnetImportState.UPLOADING -> "magnet.upload-progress"
    MagnetImportState.SCANNING -> "magnet.scanning"
    MagnetImportState.SUCCEEDED -> "magnet.completed"
    MagnetImportState.FAILED -> "magnet.failed"
    MagnetImportState.CANCELED -> "magnet.canceled"
}

/**
 * Blank optional names become null, so later code sees only null or non-blank text.
 */
private fun MagnetImportRequest.normalized(): MagnetImportRequest = copy(
    magnetLink = magnetLink.trim(),
    categoryName = categoryName?.trim()?.ifBlank { null },
    primaryFolder = primaryFolder.trim(),
    parentFolder = parentFolder?.trim()?.ifBlank { null },
)

private fun TorrentStatus.State.displayLabel(): String = when (this) {
    TorrentStatus.State.DOWNLOADING_METADATA -> "Metadata"
    TorrentStatus.State.DOWNLOADING -> "Downloading"
    TorrentStatus.State.FINISHED,
    TorrentStatus.State.SEEDING -> "Finishing"
    TorrentStatus.State.CHECKING_FILES,
    TorrentStatus.State.CHECKING_RESUME_DATA -> "Checking"
    TorrentStatus.State.UNKNOWN -> "Preparing"
    else -> "Preparing"
}

private fun formatByteCount(bytes: Long): String {
    // Values below 1024, including negatives, are shown as raw bytes, so unitIndex is never -1
    // below.
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unitIndex = -1
    // Stops at TB, so larger values stay in TB with a value above 1024. For example, 1536 bytes
    // gives "1.5 KB".
    while (value >= 1024.0 && unitIndex < units.lastIndex) {
        value /= 1024.0
        unitIndex += 1
    }
    // Locale.US keeps the decimal point as "." regardless of the server locale.
    return "%.1f %s".format(Locale.US, value, units[unitIndex])
}
