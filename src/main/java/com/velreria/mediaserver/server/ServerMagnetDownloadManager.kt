/*
 * Turns a magnet link into files on disk using two separate libtorrent sessions: fetchMetadata
 * resolves the link to torrent data and a file list, and download takes that metadata, starts a
 * fresh session and polls it until the torrent finishes. Each call works in its own timestamped
 * subdirectory of workingDirectory. The metadata directory is removed whether fetching succeeds or
 * fails, while a download directory is kept only on success and must later be removed with
 * cleanup. Cancellation is cooperative: the isCanceled callback and the thread's interrupt flag
 * are checked before each poll and handle lookup, and both surface as
 * MagnetImportCanceledException.
 */
package com.velreria.mediaserver.server

import com.frostwire.jlibtorrent.SessionManager
import com.frostwire.jlibtorrent.TorrentHandle
import com.frostwire.jlibtorrent.TorrentInfo
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

private const val METADATA_TIMEOUT_SECONDS = 45
private const val HANDLE_LOOKUP_ATTEMPTS = 50
private const val HANDLE_LOOKUP_DELAY_MILLIS = 200L
private const val PROGRESS_POLL_MILLIS = 1_000L

internal class ServerMagnetDownloadManager(
    private val workingDirectory: Path,
) {
    init {
        // The root is created up front so that createWorkingDirectory only has to add one leaf
        // directory per call.
        Files.createDirectories(workingDirectory)
    }

    fun fetchMetadata(magnetUri: String): ServerMagnetDownloadMetadata {
        val sessionManager = SessionManager()
        val metadataDirectory = createWorkingDirectory("magnet-fetch")
        try {
            sessionManager.start()
            // Wait up to 45 seconds for the metadata to arrive.
            val torrentData = sessionManager.fetchMagnet(
                magnetUri,
                METADATA_TIMEOUT_SECONDS,
                metadataDirectory,
            ) ?: error("Unable to fetch torrent metadata from the magnet link.")
            val torrentInfo = TorrentInfo(torrentData)
            require(torrentInfo.isValid) { "Torrent metadata is invalid." }

            val files = torrentInfo.torrentFiles()
            require(files.isNotEmpty()) { "Torrent does not contain any downloadable files." }

            // A blank torrent name falls back to the name of the first listed file, so a torrent
            // with an empty name is still labelled.
            return ServerMagnetDownloadMetadata(
                name = torrentInfo.name().ifBlank { files.first().fileName },
                torrentData = torrentData,
                files = files,
                totalSizeBytes = torrentInfo.totalSize(),
            )
        } finally {
            metadataDirectory.deleteDirectory()
            sessionManager.stopSession()
        }
    }

    fun download(
        metadata: ServerMagnetDownloadMetadata,
        isCanceled: () -> Boolean = { false },
        onProgress: (ServerMagnetDownloadProgress) -> Unit = {},
    ): ServerDownloadedMagnetPayload {
        val sessionManager = SessionManager()
        val downloadDirectory = createWorkingDirectory("magnet-download")
        val torrentInfo = TorrentInfo(metadata.torrentData)
        // This is set only just before the payload is returned, and the finally block reads it.
        // Any exception or cancellation therefore deletes the partial download.
        var completed = false
        try {
            checkCanceled(isCanceled)
            sessionManager.start()
            sessionManager.download(torrentInfo, downloadDirectory)
            val handle = waitForHandle(sessionManager, torrentInfo, isCanceled)

            while (true) {
                checkCanceled(isCanceled)
                val status = handle.status(true)
                val errorCode = status.errorCode()
                if (errorCode.isError) {
                    error(errorCode.message())
                }
                // totalWanted can be zero before the session reports it, so the metadata size is
                // used instead. For example, 0 from the status and 700000000 in the metadata gives
                // totalBytes 700000000.
                val total = status.totalWanted()
                    .takeIf { it > 0L }
                    ?: metadata.totalSizeBytes
                onProgress(
                    ServerMagnetDownloadProgress(
                        progressFraction = status.progress().coerceIn(0f, 1f),
                        downloadedBytes = status.totalWantedDone().coerceAtLeast(0L),
                        totalBytes = total.coerceAtLeast(0L),
                        downloadRateBytes = status.downloadRate().toLong().coerceAtLeast(0L),
                        peerCount = status.numPeers(),
                        stateLabel = status.state().displayLabel(),
                    ),
                )

                if (status.isFinished || status.isSeeding) {
                    // File paths come from the metadata rather than from the session, and entries
                    // with no regular file on disk are dropped from the payload.
                    val downloadedFiles = metadata.files
                        .map { file ->
                            ServerDownloadedMagnetFile(
                                relativePath = file.relativePath,
                                fileName = file.fileName,
                                localFile = File(downloadDirectory, file.relativePath),
                            )
                        }
                        .filter { it.localFile.isFile }
                    completed = true
                    return ServerDownloadedMagnetPayload(
                        name = metadata.name,
                        rootDirectory = downloadDirectory,
                        files = downloadedFiles,
                    )
                }

                // An interrupt during the one-second wait is turned into a cancellation rather
                // than letting InterruptedException escape.
                try { Thread.sleep(PROGRESS_POLL_MILLIS) } catch (_: InterruptedException) { throw MagnetImportCanceledException() }
            }
        } finally {
            // The pause is wrapped in runCatching so that a failure here cannot skip stopSession
            // or the directory removal below.
            runCatching {
                sessionManager.find(torrentInfo)?.takeIf { it.isValid }?.pause()
            }
            sessionManager.stopSession()
            if (!completed) {
                downloadDirectory.deleteDirectory()
            }
        }
    }

    /**
     * The payload's directory outlives download, so the caller owns it and removes it here after
     * using the files.
     */
    fun cleanup(downloadedPayload: ServerDownloadedMagnetPayload) {
        downloadedPayload.rootDirectory.deleteDirectory()
    }

    /**
     * The name depends only on the prefix and the current millisecond. A second call with the same
     * prefix in the same millisecond finds the directory already present, so mkdirs returns false
     * and this throws.
     */
    private fun createWorkingDirectory(prefix: String): File =
        workingDirectory.resolve("$prefix-${System.currentTimeMillis()}")
            .toFile()
            .apply {
                if (!mkdirs()) throw IOException("Unable to create $absolutePath")
            }

    private fun waitForHandle(
        sessionManager: SessionManager,
        torrentInfo: TorrentInfo,
        isCanceled: () -> Boolean,
    ): TorrentHandle {
        // This tries 50 times with 200 ms pauses, about ten seconds in all, because the session
        // may not expose a valid handle right after download is called.
        repeat(HANDLE_LOOKUP_ATTEMPTS) {
            checkCanceled(isCanceled)
            val handle = sessionManager.find(torrentInfo)
            if (handle?.isValid == true) return handle
            try { Thread.sleep(HANDLE_LOOKUP_DELAY_MILLIS) } catch (_: InterruptedException) { throw MagnetImportCanceledException() }
        }
        error("Torrent session did not start.")
    }

    private fun checkCanceled(isCanceled: () -> Boolean) {
        // isInterrupted reads the flag without clearing it.
        if (isCanceled() || Thread.currentThread().isInterrupted) {
            throw MagnetImportCanceledException()
        }
    }

    // Lists the real files of the torrent, skipping padding files and normalising path separators.
    private fun TorrentInfo.torrentFiles(): List<ServerMagnetTorrentFile> {
        val storage = files()
        return buildList {
            for (index in 0 until storage.numFiles()) {
                if (storage.padFileAt(index)) continue
                val relativePath = storage.filePath(index).replace('\\', '/')
                add(
                    ServerMagnetTorrentFile(
                        relativePath,
                        relativePath.substringAfterLast('/'),
                        storage.fileSize(index),
                    ),
                )
            }
        }
    }

    private fun File.deleteDirectory() {
        if (exists()) {
            deleteRecursively()
        }
    }

    private fun SessionManager.stopSession() {
        // Errors while stopping are swallowed so that this call inside finally blocks never
        // replaces the result or exception already in flight.
        runCatching {
            stop()
        }
    }
}
