/*
 * Runs magnet-link imports as background jobs. Each request becomes a job record in an
 * insertion-ordered map guarded by one lock. A pooled thread then walks the job through metadata
 * fetch, upload planning, torrent download, per-file upload to the media service and a library
 * scan. Every state change goes through updateSnapshot, which swaps the record's snapshot under
 * the lock, prunes old finished jobs and may queue a push notification on the same executor.
 * Cancellation sets a flag and interrupts the worker, which checks between steps; failed and
 * canceled jobs become retryable, and a retry enqueues a new job from the stored request.
 */
package com.velreria.mediaserver.server

import com.frostwire.jlibtorrent.TorrentStatus
import java.util.Locale
import java.io.FileInputStream
import java.nio.file.Path
import java.time.Clock
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * Builds a push target only for a session whose provider is fcm (any case) and that has a
 * non-blank token and installation id; otherwise it returns null, and the job sends no
 * notifications.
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

/**
 * Decides whether a snapshot change is worth a push, so frequent progress updates do not flood the
 * relay.
 */
private fun shouldDispatchNotification(
    previous: MagnetImportJobSnapshot?,
    next: MagnetImportJobSnapshot,
): Boolean {
    // The first snapshot of a job, and any state change, is always sent.
    if (previous == null) return true
    if (previous.state != next.state) return true

    return when (next.state) {
        MagnetImportState.DOWNLOADING -> {
            // Download pushes go out only when the percentage crosses a ten-point bucket: 37% to
            // 39% stays in bucket 3 and is skipped, while 39% to 41% moves to bucket 4 and is
            // sent.
            downloadProgressBucket(previous.status) != downloadProgressBucket(next.status)
        }
        MagnetImportState.UPLOADING -> {
            // Upload status is "Upload i/n", so this sends once per finished file.
            previous.status != next.status
        }
        else -> {
            // For other states, a change in either status or detail is sent.
            previous.status != next.status || previous.detail != next.detail
        }
    }
}

/**
 * Maps a status such as "57%" to 5. Values are clamped to 0..100, so "100%" gives 10, and a
 * non-numeric status such as "Downloading" gives -1, which forms its own bucket.
 */
private fun downloadProgressBucket(status: String): Int {
    return status
        .removeSuffix("%")
        .toIntOrNull()
        ?.coerceIn(0, 100)
        ?.div(10)
        ?: -1
}

/**
 * Flattens a snapshot into the relay payload, with the server name prefixed to the title. All data
 * values are strings, and the optional fields are added only when set.
 */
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

/**
 * Gives each job state its own event type string for the relay.
 */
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
 * Trims user input and turns blank optional names into null, so the checks in enqueue and the
 * request stored for retry both see cleaned values.
 */
private fun MagnetImportRequest.normalized(): MagnetImportRequest = copy(
    magnetLink = magnetLink.trim(),
    categoryName = categoryName?.trim()?.ifBlank { null },
    primaryFolder = primaryFolder.trim(),
    parentFolder = parentFolder?.trim()?.ifBlank { null },
)

/**
 * Short labels for libtorrent states; finished and seeding both show as Finishing, and any
 * unlisted state falls back to Preparing.
 */
internal fun TorrentStatus.State.displayLabel(): String = when (this) {
    TorrentStatus.State.DOWNLOADING_METADATA -> "Metadata"
    TorrentStatus.State.DOWNLOADING -> "Downloading"
    TorrentStatus.State.FINISHED,
    TorrentStatus.State.SEEDING -> "Finishing"
    TorrentStatus.State.CHECKING_FILES,
    TorrentStatus.State.CHECKING_RESUME_DATA -> "Checking"
    TorrentStatus.State.UNKNOWN -> "Preparing"
    else -> "Preparing"
}

/**
 * Values under 1024, including negatives, print as whole bytes. Larger ones are divided by 1024
 * until below 1024 or TB is reached, so 1536 gives "1.5 KB" and 5000000 gives "4.8 MB". Locale.US
 * keeps the decimal point a dot.
 */
internal fun Long.formatByteCount(): String {
    if (this < 1024) return "$this B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = toDouble()
    var unitIndex = -1
    while (value >= 1024.0 && unitIndex < units.lastIndex) {
        value /= 1024.0
        unitIndex += 1
    }
    return "%.1f %s".format(Locale.US, value, units[unitIndex])
}

class ServerMagnetImportManager(
    private val service: MediaServerService,
    private val pushRelay: PushRelayClient = PushRelayClient(),
    private val clock: Clock = Clock.systemUTC(),
    private val workingDirectory: Path = defaultStateDirectory().resolve("magnet-imports"),
) {
    /**
     * Guards the jobs map and each record's snapshot and future; notifications and service calls
     * run outside it.
     */
    private val lock = Any()
    /**
     * An unbounded pool shared by import workers and notification sends; its daemon threads do not
     * keep the JVM alive.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "castara-magnet-import").apply { isDaemon = true }
    }
    /**
     * Keyed by the UUID job id; entries past the history limit are trimmed by pruneHistoryLocked.
     */
    private val jobs = linkedMapOf<String, MagnetImportJobRecord>()
    private val downloadManager = ServerMagnetDownloadManager(workingDirectory = workingDirectory)

    /**
     * Copies the snapshots under the lock, then sorts them newest first.
     */
    fun list(): MagnetImportJobsResponse = synchronized(lock) {
        MagnetImportJobsResponse(
            items = jobs.values.map(MagnetImportJobRecord::snapshot)
                .sortedWith(MagnetImportSnapshotNewestFirstComparator()),
        )
    }

    /**
     * Public entry point; the session is reduced to an optional push target before the job is
     * created.
     */
    fun enqueue(
        request: MagnetImportRequest,
        session: SessionRecord? = null,
    ): MagnetImportJobSnapshot = enqueue(
        request = request,
        pushTarget = session.toPushRelayTarget(),
    )

    private fun enqueue(
        request: MagnetImportRequest,
        pushTarget: PushRelayTarget?,
    ): MagnetImportJobSnapshot {
        val normalizedRequest = request.normalized()
        // A blank folder or link throws IllegalArgumentException before any job is stored.
        require(normalizedRequest.primaryFolder.isNotBlank()) { "Folder name is required" }
        require(normalizedRequest.magnetLink.isNotBlank()) { "Magnet link is required" }

        val jobId = UUID.randomUUID().toString()
        val record = MagnetImportJobRecord(
            id = jobId,
            request = normalizedRequest,
            snapshot = MagnetImportJobSnapshot(
                id = jobId,
                title = normalizedRequest.transferTitle(),
                detail = normalizedRequest.preparationDetail(),
                status = "Queued",
                state = MagnetImportState.QUEUED,
                cancelable = true,
                retryable = false,
                succeeded = false,
                updatedAt = now(),
            ),
            pushTarget = pushTarget,
        )
        // The record is stored before the worker starts, so cancel and runImport updates can find
        // it. The new job is cancelable, so pruning here drops only older finished jobs.
        synchronized(lock) {
            jobs[jobId] = record
            pruneHistoryLocked()
        }
        dispatchNotification(
            pushTarget = record.pushTarget,
            previous = null,
            next = record.snapshot,
        )
        // The worker may start, or even finish, before the future is attached below.
        val future = executor.submit {
            runImport(record)
        }
        return synchronized(lock) {
            // A cancel arriving before this line sees no future and relies on the flag alone.
            record.future = future
            record.snapshot
        }
    }

    fun cancel(jobId: String): MagnetImportJobSnapshot {
        val record = synchronized(lock) {
            jobs[jobId] ?: throw IllegalArgumentException("Magnet import not found")
        }
        // Jobs in scanning or terminal states are no longer cancelable, and the call is rejected.
        require(record.snapshot.cancelable) { "Magnet import can no longer be canceled" }
        // The flag is read by checkCanceled between steps and by the download's isCanceled
        // callback; the interrupt wakes blocking waits.
        record.cancelRequested = true
        record.future?.cancel(true)
        // The state is kept but shown as Stopping, and cancelable is cleared so a second cancel is
        // rejected; the worker later records Canceled.
        updateSnapshot(
            record = record,
            state = record.snapshot.state,
            detail = record.snapshot.detail,
            status = "Stopping",
            cancelable = false,
            retryable = false,
            succeeded = false,
        )
        return currentSnapshot(record)
    }

    /**
     * Only failed or canceled jobs are retryable.
     */
    fun retry(jobId: String): MagnetImportJobSnapshot {
        val record = synchronized(lock) {
            val existing = jobs[jobId] ?: throw IllegalArgumentException("Magnet import not found")
            require(existing.snapshot.retryable) { "Magnet import is not retryable" }
            existing
        }
        // Creates a new job with a fresh id; the old entry stays in history.
        return enqueue(
            request = record.request,
            pushTarget = record.pushTarget,
        )
    }

    private fun runImport(record: MagnetImportJobRecord) {
        // Held outside the try so the finally block can delete the downloaded files on every exit
        // path.
        var downloadedPayload: ServerDownloadedMagnetPayload? = null
        try {
            checkCanceled(record)
            updateSnapshot(
                record = record,
                state = MagnetImportState.FETCHING_METADATA,
                detail = record.request.preparationDetail(),
                status = "Metadata",
                cancelable = true,
                retryable = false,
                succeeded = false,
            )
            // Blocks until the torrent metadata, including its file list, is known.
            val metadata = downloadManager.fetchMetadata(record.request.magnetLink)
            checkCanceled(record)

            updateSnapshot(
                record = record,
                state = MagnetImportState.PLANNING,
                detail = record.request.preparationDetail(),
                status = "Planning",
                cancelable = true,
                retryable = false,
                succeeded = false,
            )
            // The plan built from the torrent's file names supplies the resolvedPath and
            // categoryId used for the rest of the job.
            val plan = service.planUpload(
                record.request.toUploadPlanRequest(
                    fileNames = metadata.files.map(ServerMagnetTorrentFile::fileName),
                ),
            )
            val transferDetail = record.request.transferDetail(
                fileCount = metadata.files.size,
                resolvedPath = plan.resolvedPath,
            )
            updateSnapshot(
                record = record,
                state = MagnetImportState.DOWNLOADING,
                detail = transferDetail,
                status = "Downloading",
                cancelable = true,
                retryable = false,
                succeeded = false,
                categoryId = plan.categoryId,
                resolvedPath = plan.resolvedPath,
                fileCount = metadata.files.size,
            )

            // onProgress runs on each progress report; the snapshot updates every time, but pushes
            // are limited by download bucket. A fraction of 0.374 shows as "37%".
            val downloaded = downloadManager.download(
                metadata = metadata,
                isCanceled = { isCanceled(record) },
                onProgress = { progress ->
                    updateSnapshot(
                        record = record,
                        state = MagnetImportState.DOWNLOADING,
                        detail = progress.toDetail(fileCount = metadata.files.size),
                        status = "${(progress.progressFraction * 100f).roundToInt()}%",
                        cancelable = true,
                        retryable = false,
                        succeeded = false,
                        categoryId = plan.categoryId,
                        resolvedPath = plan.resolvedPath,
                        fileCount = metadata.files.size,
                    )
                },
            )
            // Assigned before the emptiness check, so cleanup still runs when no files were
            // produced.
            downloadedPayload = downloaded
            require(downloaded.files.isNotEmpty()) { "Torrent download did not produce any files to import." }

            updateSnapshot(
                record = record,
                state = MagnetImportState.UPLOADING,
                detail = transferDetail,
                status = "Upload 0/${downloaded.files.size}",
                cancelable = true,
                retryable = false,
                succeeded = false,
                categoryId = plan.categoryId,
                resolvedPath = plan.resolvedPath,
                fileCount = metadata.files.size,
            )
            // Cancellation is checked before each file, so a file already uploading finishes
            // first.
            downloaded.files.forEachIndexed { index, file ->
                checkCanceled(record)
                // use closes the stream even if the upload throws.
                FileInputStream(file.localFile).use { input ->
                    service.uploadFile(
                        resolvedPath = plan.resolvedPath,
                        fileName = file.fileName,
                        inputStream = input,
                        relativePath = file.relativeDirectory,
                    )
                }
                updateSnapshot(
                    record = record,
                    state = MagnetImportState.UPLOADING,
                    detail = transferDetail,
                    status = "Upload ${index + 1}/${downloaded.files.size}",
                    cancelable = true,
                    retryable = false,
                    succeeded = false,
                    categoryId = plan.categoryId,
                    resolvedPath = plan.resolvedPath,
                    fileCount = metadata.files.size,
                )
            }

            // This is the last point where a cancel takes effect; scanning is marked not
            // cancelable.
            checkCanceled(record)
            updateSnapshot(
                record = record,
                state = MagnetImportState.SCANNING,
                detail = transferDetail,
                status = "Scanning",
                cancelable = false,
                retryable = false,
                succeeded = false,
                categoryId = plan.categoryId,
                resolvedPath = plan.resolvedPath,
                fileCount = metadata.files.size,
            )
            service.scanLibraries(ScanLibrariesRequest())
            updateSnapshot(
                record = record,
                state = MagnetImportState.SUCCEEDED,
                detail = transferDetail,
                status = "Uploaded",
                cancelable = false,
                retryable = false,
                succeeded = true,
                categoryId = plan.categoryId,
                resolvedPath = plan.resolvedPath,
                fileCount = metadata.files.size,
            )
        } catch (_: MagnetImportCanceledException) {
            // Raised by checkCanceled, either from the flag or from an interrupt.
            markCanceled(record)
        } catch (_: InterruptedException) {
            // Clears the interrupt status before the thread returns to the pool.
            Thread.interrupted()
            // An interrupt caused by cancel counts as a cancel; any other interrupt counts as a
            // failure.
            if (isCanceled(record)) {
                markCanceled(record)
            } else {
                markFailed(record, "Magnet import interrupted.")
            }
        } catch (error: Throwable) {
            // Any error raised after a cancel was requested is reported as canceled rather than
            // failed.
            if (isCanceled(record)) {
                markCanceled(record)
            } else {
                markFailed(record, error.message ?: "Unable to import magnet.")
            }
        } finally {
            // runCatching keeps a cleanup error from escaping the worker thread.
            downloadedPayload?.let { payload ->
                runCatching { downloadManager.cleanup(payload) }
            }
        }
    }

    private fun currentSnapshot(record: MagnetImportJobRecord): MagnetImportJobSnapshot =
        synchronized(lock) { record.snapshot }

    /**
     * categoryId, resolvedPath and fileCount default to the current values, so later updates keep
     * the plan details.
     */
    private fun updateSnapshot(
        record: MagnetImportJobRecord,
        state: MagnetImportState,
        detail: String,
        status: String,
        cancelable: Boolean,
        retryable: Boolean,
        succeeded: Boolean,
        categoryId: String? = record.snapshot.categoryId,
        resolvedPath: String? = record.snapshot.resolvedPath,
        fileCount: Int? = record.snapshot.fileCount,
    ) {
        val previous: MagnetImportJobSnapshot
        val nextSnapshot: MagnetImportJobSnapshot
        synchronized(lock) {
            previous = record.snapshot
            // copy keeps the id and title and stamps a new updatedAt.
            record.snapshot = record.snapshot.copy(
                detail = detail,
                status = status,
                state = state,
                cancelable = cancelable,
                retryable = retryable,
                succeeded = succeeded,
                updatedAt = now(),
                categoryId = categoryId,
                resolvedPath = resolvedPath,
                fileCount = fileCount,
            )
            nextSnapshot = record.snapshot
            // The job may have just finished, which makes it eligible for pruning.
            pruneHistoryLocked()
        }
        // Runs outside the lock, using the previous and next snapshots captured together inside
        // it.
        dispatchNotification(
            pushTarget = record.pushTarget,
            previous = previous,
            next = nextSnapshot,
        )
    }

    /**
     * Keeps the last detail and makes the job retryable.
     */
    private fun markCanceled(record: MagnetImportJobRecord) {
        updateSnapshot(
            record = record,
            state = MagnetImportState.CANCELED,
            detail = record.snapshot.detail,
            status = "Canceled",
            cancelable = false,
            retryable = true,
            succeeded = false,
        )
    }

    /**
     * The error message replaces the detail, so clients can show why the import failed.
     */
    private fun markFailed(
        record: MagnetImportJobRecord,
        message: String,
    ) {
        updateSnapshot(
            record = record,
            state = MagnetImportState.FAILED,
            detail = message,
            status = "Failed",
            cancelable = false,
            retryable = true,
            succeeded = false,
        )
    }

    private fun checkCanceled(record: MagnetImportJobRecord) {
        // An interrupt without the flag is also treated as a cancel at these checkpoints.
        if (isCanceled(record) || Thread.currentThread().isInterrupted) {
            throw MagnetImportCanceledException()
        }
    }

    private fun isCanceled(record: MagnetImportJobRecord): Boolean = record.cancelRequested

    /**
     * An ISO-8601 UTC timestamp from the injected clock.
     */
    private fun now(): String = Instant.now(clock).toString()

    // Caller must hold lock; drops the oldest finished jobs beyond the history limit.
    private fun pruneHistoryLocked() {
        // Nothing is pruned while the map holds at most 60 jobs.
        if (jobs.size <= MAX_HISTORY_ENTRIES) {
            return
        }
        // Only non-cancelable jobs are removed, oldest first, up to the excess. With 63 jobs, up
        // to 3 are removed; if fewer than that are finished, the map stays above 60.
        jobs.values
            .filterNot { it.snapshot.cancelable }
            .sortedWith(MagnetImportRecordOldestFirstComparator())
            .take((jobs.size - MAX_HISTORY_ENTRIES).coerceAtLeast(0))
            .forEach { jobs.remove(it.id) }
    }

    /**
     * Skips jobs without a target and changes filtered out above. The send runs on the executor
     * with its errors swallowed, so relay failures never affect the job.
     */
    private fun dispatchNotification(
        pushTarget: PushRelayTarget?,
        previous: MagnetImportJobSnapshot?,
        next: MagnetImportJobSnapshot,
    ) {
        if (pushTarget == null || !shouldDispatchNotification(previous, next)) {
            return
        }
        executor.execute {
            runCatching {
                // The server name is read at send time.
                val serverName = service.currentServerName()
                pushRelay.send(
                    serverName = serverName,
                    target = pushTarget,
                    notification = next.toPushRelayNotification(serverName),
                )
            }
        }
    }

    private companion object {
        /**
         * The job count above which finished jobs are pruned.
         */
        const val MAX_HISTORY_ENTRIES = 60
    }
}
