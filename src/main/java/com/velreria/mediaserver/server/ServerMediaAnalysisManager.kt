/*
 * Walks each library root for media files chosen by extension, runs ffprobe on any file whose JSON
 * sidecar is missing or older than the file, and saves ffprobe's JSON output as that sidecar.
 * Passes run one at a time on a single daemon thread. One lock guards the status snapshot, the
 * pending-request count and the cached ffprobe probe result. A request marks the status queued
 * before it is submitted, and the worker then moves it to running and then completed, failed or
 * unavailable. A completed pass asks the transcode manager for a library transcode and pushes a
 * notification to each registered target.
 */
package com.velreria.mediaserver.server

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.io.path.name

/**
 * The enabled flag and the ffprobe path default to a system property, then an environment
 * variable, then a built-in value, all read once when the object is built.
 */
class ServerMediaAnalysisManager(
    private val service: MediaServerService,
    private val pushRelay: PushRelayClient = PushRelayClient(),
    private val transcodeManager: ServerMediaTranscodeManager? = null,
    private val clock: Clock = Clock.systemUTC(),
    private val enabled: Boolean = resolveBoolean(ENABLED_PROPERTY, ENABLED_ENV, true),
    private val ffprobePath: String = resolveString(FFPROBE_PATH_PROPERTY, FFPROBE_PATH_ENV, DEFAULT_FFPROBE_PATH),
) {
    private val lock = Any()
    /**
     * With one worker thread, queued passes run in submit order and never overlap. Marking the
     * thread as a daemon keeps it from holding the JVM open.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "castara-media-analysis").apply { isDaemon = true }
    }
    /**
     * Null means ffprobe has not been probed yet.
     */
    private var ffprobeAvailable: Boolean? = null
    // Requests submitted to the executor whose pass has not started yet.
    private var pendingRequests = 0
    private var statusSnapshot = MediaAnalysisStatus(
        enabled = enabled,
        available = false,
        running = false,
        queued = false,
        detail = if (enabled) "Idle" else "Disabled",
        updatedAt = now(),
    )

    /**
     * Java monitors are reentrant, so the nested synchronized in detectAvailability does not
     * deadlock here.
     */
    fun status(): MediaAnalysisStatus = synchronized(lock) {
        statusSnapshot.copy(available = detectAvailability())
    }

    /**
     * markQueued runs before submit, so the counter is raised before the worker can lower it in
     * markRunning or markUnavailable. Returns null when disabled.
     */
    fun requestLibraryAnalysis(): Future<*>? {
        if (!enabled) return null
        markQueued()
        return executor.submit { analyzeLibraries() }
    }

    private fun analyzeLibraries() {
        // On this early exit markUnavailable still lowers the pending count, because markRunning
        // is skipped.
        if (!detectAvailability()) {
            markUnavailable("ffprobe is not available on the Castara server")
            return
        }
        markRunning()
        try {
            var analyzedFiles = 0
            // The count includes only files that were actually probed, so up-to-date and rejected
            // files are not counted. Roots that are not directories are skipped.
            service.libraryRoots().forEach { root ->
                if (!Files.isDirectory(root)) return@forEach
                // The use block closes the walk stream, which releases its open directory handles.
                Files.walk(root).use { stream ->
                    stream
                        .filter { Files.isRegularFile(it) && it.isAnalyzableMediaFile() }
                        .forEach { mediaFile ->
                            if (analyzeFileIfNeeded(mediaFile)) analyzedFiles++
                        }
                }
            }
            markCompleted(analyzedFiles)
            transcodeManager?.requestLibraryTranscode()
            dispatchCompletedNotification(analyzedFiles)
        } catch (error: Throwable) {
            markFailed(error)
            dispatchFailedNotification(error)
        }
    }

    /**
     * Returns true only when a sidecar was written.
     */
    private fun analyzeFileIfNeeded(mediaFile: Path): Boolean {
        val sidecar = mediaFile.analysisSidecarPath()
        // An existing sidecar at least as new as the media file means it is up to date.
        if (Files.exists(sidecar)) {
            val sidecarModifiedAt = Files.getLastModifiedTime(sidecar).toMillis()
            val mediaModifiedAt = Files.getLastModifiedTime(mediaFile).toMillis()
            // A sidecar modified at 1000 ms for media modified at 900 ms is skipped. If the media
            // was modified at 1200 ms, it is probed again.
            if (sidecarModifiedAt >= mediaModifiedAt) return false
        }

        val process = ProcessBuilder(
            ffprobePath,
            "-v",
            "quiet",
            "-print_format",
            "json",
            "-show_format",
            "-show_streams",
            mediaFile.toString(),
        ).redirectErrorStream(false)
            .start()

        val stdout = process.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        // The error output is read and discarded.
        process.errorStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        val exitCode = process.waitFor()
        if (exitCode != 0) {
            // A file that ffprobe rejects is skipped, so the rest of the library walk goes on.
            return false
        }
        // Overwriting the sidecar gives it a fresh modification time, so later passes skip this
        // file until the media changes.
        Files.writeString(sidecar, stdout, StandardCharsets.UTF_8)
        return true
    }

    // The ffprobe probe runs once; its result is cached for later calls.
    private fun detectAvailability(): Boolean {
        synchronized(lock) {
            ffprobeAvailable?.let { return it }
        }
        // Any failure to start ffprobe, such as a missing binary, counts as unavailable instead of
        // throwing.
        val available = runCatching {
            val process = ProcessBuilder(ffprobePath, "-version")
                .redirectErrorStream(true)
                .start()
            process.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
            process.waitFor() == 0
        }.getOrDefault(false)
        synchronized(lock) {
            ffprobeAvailable = available
            // The detail text is kept when ffprobe is available, so a probe does not overwrite a
            // running or completed message.
            statusSnapshot = statusSnapshot.copy(
                available = available,
                detail = if (!enabled) "Disabled" else if (available) statusSnapshot.detail else "ffprobe unavailable",
                updatedAt = now(),
            )
        }
        return available
    }

    private fun markQueued() {
        synchronized(lock) {
            pendingRequests += 1
            statusSnapshot = statusSnapshot.copy(
                available = detectAvailability(),
                queued = true,
                detail = "Library analysis queued",
                updatedAt = now(),
                error = null,
            )
        }
    }

    private fun markRunning() {
        synchronized(lock) {
            // This lowers the count raised in markQueued. With two submissions the count goes from
            // 2 to 1, so queued stays true while this pass runs.
            pendingRequests -= 1
            statusSnapshot = statusSnapshot.copy(
                available = true,
                running = true,
                queued = pendingRequests > 0,
                detail = "Library analysis running",
                updatedAt = now(),
                error = null,
            )
        }
    }

    private fun markCompleted(analyzedFiles: Int) {
        synchronized(lock) {
            statusSnapshot = statusSnapshot.copy(
                available = true,
                running = false,
                queued = pendingRequests > 0,
                detail = "Analyzed $analyzedFiles file${if (analyzedFiles == 1) "" else "s"}",
                updatedAt = now(),
                completedAt = now(),
                error = null,
                analyzedFiles = analyzedFiles,
            )
        }
    }

    /**
     * The pending count is left alone here because markRunning already lowered it for this pass.
     */
    private fun markFailed(error: Throwable) {
        synchronized(lock) {
            statusSnapshot = statusSnapshot.copy(
                available = detectAvailability(),
                running = false,
                queued = pendingRequests > 0,
                detail = error.message ?: "Media analysis failed",
                updatedAt = now(),
                error = error.message ?: "Media analysis failed",
            )
        }
    }

    private fun markUnavailable(detail: String) {
        synchronized(lock) {
            pendingRequests -= 1
            statusSnapshot = statusSnapshot.copy(
                available = false,
                running = false,
                queued = pendingRequests > 0,
                detail = detail,
                updatedAt = now(),
                error = detail,
            )
        }
    }

    /**
     * Nothing is sent when no targets are registered. Each send is wrapped in runCatching, so a
     * failing target does not stop delivery to the rest.
     */
    private fun dispatchCompletedNotification(analyzedFiles: Int) {
        val targets = service.registeredPushTargets()
        if (targets.isEmpty()) return
        val serverName = service.currentServerName()
        val title = "$serverName · Media Analysis Complete"
        val body = "$analyzedFiles file${if (analyzedFiles == 1) "" else "s"} analyzed"
        val notification = PushRelayNotification(
            eventType = "analysis.completed",
            title = title,
            body = body,
            data = mapOf(
                "eventType" to "analysis.completed",
                "title" to title,
                "body" to body,
                "analyzedFiles" to analyzedFiles.toString(),
            ),
        )
        targets.forEach { target -> runCatching { pushRelay.send(serverName, target, notification) } }
    }

    private fun dispatchFailedNotification(error: Throwable) {
        val targets = service.registeredPushTargets()
        if (targets.isEmpty()) return
        val serverName = service.currentServerName()
        // The exception message is used as the body, the data error field and the status text,
        // with a fixed fallback when the message is null.
        val body = error.message ?: "Media analysis failed"
        val title = "$serverName · Media Analysis Failed"
        val notification = PushRelayNotification(
            eventType = "analysis.failed",
            title = title,
            body = body,
            data = mapOf(
                "eventType" to "analysis.failed",
                "title" to title,
                "body" to body,
                "error" to body,
            ),
        )
        targets.forEach { target -> runCatching { pushRelay.send(serverName, target, notification) } }
    }

    /**
     * Timestamps come from the injected clock as ISO-8601 strings.
     */
    private fun now(): String = Instant.now(clock).toString()

    private companion object {
        const val ENABLED_PROPERTY = "castara.mediaAnalysis.enabled"
        const val ENABLED_ENV = "CASTARA_MEDIA_ANALYSIS_ENABLED"
        const val FFPROBE_PATH_PROPERTY = "castara.ffprobe.path"
        const val FFPROBE_PATH_ENV = "CASTARA_FFPROBE_PATH"
        const val DEFAULT_FFPROBE_PATH = "ffprobe"

        fun resolveBoolean(
            propertyName: String,
            envName: String,
            defaultValue: Boolean,
        ): Boolean {
            // The property takes precedence over the environment variable. Any value other than a
            // case-insensitive "true", such as "yes" or a blank property, gives false.
            val raw = System.getProperty(propertyName) ?: System.getenv(envName) ?: return defaultValue
            return raw.equals("true", ignoreCase = true)
        }

        fun resolveString(
            propertyName: String,
            envName: String,
            defaultValue: String,
        ): String {
            // Blank values after trimming fall through to the next source, so an empty property
            // does not hide the environment variable.
            return System.getProperty(propertyName)?.trim()?.takeIf { it.isNotBlank() }
                ?: System.getenv(envName)?.trim()?.takeIf { it.isNotBlank() }
                ?: defaultValue
        }
    }
}

fun Path.isAnalyzableMediaFile(): Boolean {
    // A name with no dot yields an empty extension, which never matches. "Movie.MKV" yields "mkv".
    val extension = fileName.toString().substringAfterLast('.', "").lowercase(Locale.US)
    return extension in setOf("mkv", "mp4", "avi", "mov", "m4v", "webm", "mp3", "flac", "m4a", "wav")
}

/**
 * The sidecar sits in the same directory with a suffix appended to the full name, so "a.mkv" maps
 * to "a.mkv.castara.analysis.json".
 */
fun Path.analysisSidecarPath(): Path =
    resolveSibling("${name}.castara.analysis.json")
