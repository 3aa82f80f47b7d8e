/*
 * Runs background ffmpeg passes over the service's library roots and serves their outputs for
 * playback. For each analyzable media file, the JSON sidecar picks a VIDEO or AUDIO kind, and the
 * output goes to a directory under the artifact root named by the SHA-1 of the file's absolute
 * path. requestLibraryTranscode queues a pass on a single worker thread. The pass checks ffmpeg,
 * marks itself running, transcodes stale files, then records completion or failure and pushes a
 * notification to registered targets. statusSnapshot, pendingRequests and the cached ffmpeg probe
 * are shared under one lock. playbackArtifactFor reads the same layout through buildTarget and
 * hasFinishedOutput.
 */
package com.velreria.mediaserver.server

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Clock
import java.time.Instant
import java.util.Comparator
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlinx.serialization.encodeToString
import java.security.MessageDigest
import java.util.Locale
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Each setting is taken from a JVM system property first, then an environment variable, then a
 * built-in default, read once when the manager is constructed.
 */
class ServerMediaTranscodeManager(
    private val service: MediaServerService,
    private val pushRelay: PushRelayClient = PushRelayClient(),
    private val clock: Clock = Clock.systemUTC(),
    private val enabled: Boolean = resolveBoolean(ENABLED_PROPERTY, ENABLED_ENV, defaultValue = true),
    private val ffmpegPath: String = resolveString(FFMPEG_PATH_PROPERTY, FFMPEG_PATH_ENV, DEFAULT_FFMPEG_PATH),
    private val artifactRoot: Path = resolvePath(
        propertyName = ARTIFACT_ROOT_PROPERTY,
        envName = ARTIFACT_ROOT_ENV,
        defaultValue = defaultStateDirectory().resolve("transcodes"),
    ),
) {
    /**
     * Guards statusSnapshot, ffmpegAvailable and pendingRequests, which the worker thread and
     * callers of status() or requestLibraryTranscode() both touch.
     */
    private val lock = Any()
    /**
     * With one thread, queued passes run strictly one after another and never overlap on the same
     * output directory. The daemon flag keeps the worker from holding the JVM open.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "castara-media-transcode").apply { isDaemon = true }
    }
    /**
     * The only view callers get of progress. Each mark* method replaces it with a copy, so a
     * reader never sees a half-updated snapshot.
     */
    private var statusSnapshot = MediaTranscodeStatus(
        enabled = enabled,
        ffmpegAvailable = false,
        running = false,
        queued = false,
        detail = if (enabled) "Idle" else "Disabled",
        updatedAtIso = now(),
        outputRoot = artifactRoot.toString(),
    )
    /**
     * Null means ffmpeg has not been probed yet. Once set, nothing in this class resets it, so the
     * first probe's result holds for the manager's lifetime.
     */
    private var ffmpegAvailable: Boolean? = null
    // Requests submitted to the executor whose pass has not started yet.
    private var pendingRequests = 0

    /**
     * On the first call the ffmpeg probe runs while this lock is held, so other status readers and
     * queue requests wait for it.
     */
    fun status(): MediaTranscodeStatus = synchronized(lock) {
        val available = detectAvailability()
        statusSnapshot.copy(
            ffmpegAvailable = available,
            outputRoot = artifactRoot.toString(),
        )
    }

    /**
     * When disabled, this returns null and leaves the status untouched. Otherwise the pending
     * count is raised before submission, so the status reads queued even before the worker picks
     * the request up. Every call queues its own full pass.
     */
    fun requestLibraryTranscode(): Future<*>? {
        if (!enabled) {
            return null
        }
        markQueued()
        return executor.submit { transcodeLibraries() }
    }

    /**
     * A read-only lookup that never runs ffmpeg. It returns null unless the sidecar yields a kind
     * and that kind's output file and the manifest of a finished run exist, without checking
     * whether it is stale.
     */
    fun playbackArtifactFor(mediaFile: Path): TranscodePlaybackArtifact? {
        val analysisSidecar = mediaFile.analysisSidecarPath()
        if (!analysisSidecar.isRegularFile()) {
            return null
        }
        // Null here covers a sidecar that cannot be parsed and one that lists no video or audio
        // stream.
        val target = buildTarget(mediaFile, analysisSidecar) ?: return null
        if (!target.hasFinishedOutput()) {
            return null
        }
        return TranscodePlaybackArtifact(
            file = target.outputFile,
            mimeType = when (target.kind) {
                // The MIME type follows the kind chosen from the sidecar, matching the .mp4 and
                // .m4a names set in buildTarget.
                MediaTranscodeKind.VIDEO -> "video/mp4"
                MediaTranscodeKind.AUDIO -> "audio/mp4"
            },
        )
    }

    private fun transcodeLibraries() {
        // If the probe fails, the pass ends without markRunning, so markUnavailable is the step
        // that decrements pendingRequests.
        if (!detectAvailability()) {
            markUnavailable("ffmpeg is not available on the Castara server")
            return
        }
        markRunning()

        // Any exception, from one file or from walking a directory, aborts the rest of the pass.
        // Outputs already finished in it stay on disk.
        runCatching {
            artifactRoot.createDirectories()
            var transcodedFiles = 0
            for (root in service.libraryRoots()) {
                // Missing or non-directory roots are skipped silently rather than failing the
                // pass.
                if (!root.isDirectory()) {
                    continue
                }
                // The walk stream is closed by use so directory handles are released even when a
                // file throws mid-walk.
                Files.walk(root).use { stream ->
                    stream
                        .filter { path -> path.isRegularFile() && path.isAnalyzableMediaFile() }
                        .forEach { mediaFile ->
                            if (transcodeFileIfNeeded(mediaFile)) {
                                transcodedFiles += 1
                            }
                        }
                }
            }
            // The status is updated before notifications are sent, so a slow push relay does not
            // delay what status() reports.
            markCompleted(transcodedFiles)
            dispatchCompletedNotification(transcodedFiles)
        }.onFailure { error ->
            markFailed(error)
            dispatchFailedNotification(error)
        }
    }

    private fun transcodeFileIfNeeded(mediaFile: Path): Boolean {
        val analysisSidecar = mediaFile.analysisSidecarPath()
        if (!analysisSidecar.isRegularFile()) {
            return false
        }
        // Files whose sidecar yields no kind are counted as not transcoded rather than as
        // failures.
        val target = buildTarget(mediaFile, analysisSidecar) ?: return false
        // Output is reused only if a finished run wrote its manifest and it is at least as new as
        // both the media file and its analysis sidecar. A changed sidecar can switch the kind, for
        // example from AUDIO to VIDEO, and that forces a rebuild.
        if (target.hasFinishedOutput() &&
            target.outputFile.getLastModifiedTime().toMillis() >=
            maxOf(
                mediaFile.getLastModifiedTime().toMillis(),
                analysisSidecar.getLastModifiedTime().toMillis(),
            )
        ) {
            return false
        }

        // Wiping first removes an output of the other kind and the old manifest. If ffmpeg then
        // fails, no manifest remains and hasFinishedOutput stays false.
        recreateDirectory(target.outputDirectory)
        // The command comes from the target, so the kind decides which ffmpeg arguments are used.
        val process = ProcessBuilder(target.command(ffmpegPath))
            .redirectErrorStream(true)
            .start()
        // The merged stdout and stderr are read to the end before waitFor, which keeps a full pipe
        // from stalling ffmpeg. The text is kept for the error message.
        val logs = process.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        val exitCode = process.waitFor()
        if (exitCode != 0) {
            // The ffmpeg log becomes the exception message, and from there the status detail and
            // the failure push body.
            throw IllegalStateException(logs.ifBlank { "ffmpeg failed for ${mediaFile.fileName}" })
        }

        val manifest = jsonCodec().encodeToString(
            TranscodeArtifactManifest(
                sourcePath = mediaFile.toString(),
                analysisPath = analysisSidecar.toString(),
                outputPath = target.outputFile.toString(),
                kind = target.kind.serializedName(),
                generatedAt = now(),
            ),
        )
        // The manifest is written before the output file is checked, so a directory may hold a
        // manifest with no stream. The next run rebuilds it, because the freshness check above
        // needs the output file too. A run that ffmpeg does not finish leaves no manifest.
        Files.writeString(target.outputDirectory.resolve(MANIFEST_FILE_NAME), manifest, StandardCharsets.UTF_8)
        if (!target.outputFile.isRegularFile()) {
            throw IllegalStateException(logs.ifBlank { "ffmpeg did not create ${target.outputFile.fileName}" })
        }
        return true
    }

    private fun buildTarget(mediaFile: Path, analysisSidecar: Path): MediaTranscodeTarget? {
        val transcodeKind = detectTranscodeKind(analysisSidecar) ?: return null
        // Normalizing the absolute path makes different relative spellings of one file map to the
        // same 40-character key and directory.
        val sourceKey = sha1(mediaFile.toAbsolutePath().normalize().toString())
        val outputDirectory = artifactRoot.resolve(sourceKey)
        val outputFile = when (transcodeKind) {
            MediaTranscodeKind.VIDEO -> outputDirectory.resolve("stream.mp4")
            MediaTranscodeKind.AUDIO -> outputDirectory.resolve("stream.m4a")
        }
        return MediaTranscodeTarget(
            sourceFile = mediaFile,
            outputDirectory = outputDirectory,
            outputFile = outputFile,
            kind = transcodeKind,
        )
    }

    /**
     * The output counts only with the manifest beside it, which is written after ffmpeg exits with 0.
     */
    private fun MediaTranscodeTarget.hasFinishedOutput(): Boolean =
        outputFile.isRegularFile() && outputDirectory.resolve(MANIFEST_FILE_NAME).isRegularFile()

    /**
     * The cache check and the cache write are separate lock sections. Two callers arriving before
     * the first probe finishes may both run ffmpeg -version, and the last one stores its result.
     */
    private fun detectAvailability(): Boolean {
        synchronized(lock) {
            ffmpegAvailable?.let { return it }
        }
        // A missing binary makes start() throw, and that is turned into false. So is any nonzero
        // exit.
        val available = runCatching {
            val process = ProcessBuilder(ffmpegPath, "-version")
                .redirectErrorStream(true)
                .start()
            process.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
            process.waitFor() == 0
        }.getOrDefault(false)
        synchronized(lock) {
            ffmpegAvailable = available
            statusSnapshot = statusSnapshot.copy(
                ffmpegAvailable = available,
                detail = if (!enabled) "Disabled" else if (available) statusSnapshot.detail else "ffmpeg unavailable",
                updatedAtIso = now(),
                outputRoot = artifactRoot.toString(),
            )
        }
        return available
    }

    /**
     * The lock is reentrant, so calling detectAvailability while holding it here is allowed.
     */
    private fun markQueued() {
        synchronized(lock) {
            pendingRequests += 1
            statusSnapshot = statusSnapshot.copy(
                ffmpegAvailable = detectAvailability(),
                queued = true,
                detail = "Library transcode queued",
                updatedAtIso = now(),
                lastError = null,
                outputRoot = artifactRoot.toString(),
            )
        }
    }

    private fun markRunning() {
        synchronized(lock) {
            // With two requests queued, the count goes from 2 to 1 as the first pass starts, and
            // queued stays true for the second.
            pendingRequests -= 1
            statusSnapshot = statusSnapshot.copy(
                ffmpegAvailable = true,
                queued = pendingRequests > 0,
                running = true,
                detail = "Library transcode running",
                updatedAtIso = now(),
                lastError = null,
                outputRoot = artifactRoot.toString(),
            )
        }
    }

    /**
     * This leaves pendingRequests alone, because markRunning already counted this pass as started.
     */
    private fun markCompleted(transcodedFiles: Int) {
        synchronized(lock) {
            statusSnapshot = statusSnapshot.copy(
                ffmpegAvailable = true,
                queued = pendingRequests > 0,
                running = false,
                detail = "Transcoded $transcodedFiles file${if (transcodedFiles == 1) "" else "s"}",
                updatedAtIso = now(),
                lastCompletedAtIso = now(),
                lastError = null,
                transcodedFiles = transcodedFiles,
                outputRoot = artifactRoot.toString(),
            )
        }
    }

    /**
     * lastCompletedAtIso and transcodedFiles keep their values from the last successful pass.
     */
    private fun markFailed(error: Throwable) {
        synchronized(lock) {
            statusSnapshot = statusSnapshot.copy(
                ffmpegAvailable = detectAvailability(),
                queued = pendingRequests > 0,
                running = false,
                detail = error.message ?: "Media transcode failed",
                updatedAtIso = now(),
                lastError = error.message ?: "Media transcode failed",
                outputRoot = artifactRoot.toString(),
            )
        }
    }

    private fun markUnavailable(detail: String) {
        synchronized(lock) {
            // This is the decrement for a pass that never reached markRunning.
            pendingRequests -= 1
            statusSnapshot = statusSnapshot.copy(
                ffmpegAvailable = false,
                queued = pendingRequests > 0,
                running = false,
                detail = detail,
                updatedAtIso = now(),
                lastError = detail,
                outputRoot = artifactRoot.toString(),
            )
        }
    }

    private fun dispatchCompletedNotification(transcodedFiles: Int) {
        // Without registered targets, the server name is not looked up and no payload is built.
        val pushTargets = service.registeredPushTargets()
        if (pushTargets.isEmpty()) {
            return
        }
        val serverName = service.currentServerName()
        val title = "$serverName · Media Transcode Complete"
        val body = "$transcodedFiles file${if (transcodedFiles == 1) "" else "s"} transcoded"
        val payload = PushRelayNotification(
            eventType = "transcode.completed",
            title = title,
            body = body,
            data = mapOf(
                "eventType" to "transcode.completed",
                "title" to title,
                "body" to body,
                "transcodedFiles" to transcodedFiles.toString(),
            ),
        )
        // Each send is wrapped on its own, so one failing target does not stop the others, and
        // send errors are dropped.
        pushTargets.forEach { target ->
            runCatching {
                pushRelay.send(
                    serverName = serverName,
                    target = target,
                    notification = payload,
                )
            }
        }
    }

    private fun dispatchFailedNotification(error: Throwable) {
        val pushTargets = service.registeredPushTargets()
        if (pushTargets.isEmpty()) {
            return
        }
        val serverName = service.currentServerName()
        // The same text fills the body and the "error" data entry, so clients reading either field
        // see the exception message.
        val body = error.message ?: "Media transcode failed"
        val title = "$serverName · Media Transcode Failed"
        val payload = PushRelayNotification(
            eventType = "transcode.failed",
            title = title,
            body = body,
            data = mapOf(
                "eventType" to "transcode.failed",
                "title" to title,
                "body" to body,
                "error" to body,
            ),
        )
        pushTargets.forEach { target ->
            runCatching {
                pushRelay.send(
                    serverName = serverName,
                    target = target,
                    notification = payload,
                )
            }
        }
    }

    private fun recreateDirectory(directory: Path) {
        if (directory.exists()) {
            // The walk includes the directory itself, so it is deleted last and then recreated
            // empty below.
            Files.walk(directory).use { stream ->
                // Reverse order deletes children before their parent directories.
                stream.sorted(Comparator.reverseOrder()).forEach { path ->
                    Files.deleteIfExists(path)
                }
            }
        }
        directory.createDirectories()
    }

    /**
     * Timestamps come from the injected clock, so a fixed clock gives predictable status times.
     */
    private fun now(): String = Instant.now(clock).toString()

    private companion object {
        const val DEFAULT_FFMPEG_PATH = "ffmpeg"
        const val MANIFEST_FILE_NAME = "transcode.json"

        const val ENABLED_ENV = "CASTARA_MEDIA_TRANSCODE_ENABLED"
        const val ENABLED_PROPERTY = "castara.mediaTranscode.enabled"

        const val FFMPEG_PATH_ENV = "CASTARA_FFMPEG_PATH"
        const val FFMPEG_PATH_PROPERTY = "castara.ffmpeg.path"

        const val ARTIFACT_ROOT_ENV = "CASTARA_TRANSCODE_ROOT"
        const val ARTIFACT_ROOT_PROPERTY = "castara.transcode.root"

        // Unlike the other resolvers, blank values are not skipped. Any property value present,
        // even "yes" or an empty string, is used instead of the environment and gives false unless
        // it equals "true" in any case.
        fun resolveBoolean(propertyName: String, envName: String, defaultValue: Boolean): Boolean {
            return (System.getProperty(propertyName) ?: System.getenv(envName))
                ?.equals("true", ignoreCase = true)
                ?: defaultValue
        }

        // A blank or whitespace-only property falls through to the environment variable, and a
        // blank one of those falls through to the default.
        fun resolveString(propertyName: String, envName: String, defaultValue: String): String {
            return System.getProperty(propertyName)
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: System.getenv(envName)
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                ?: defaultValue
        }

        // Relative overrides are resolved against the process working directory. The default is
        // returned as given, without normalizing.
        fun resolvePath(propertyName: String, envName: String, defaultValue: Path): Path {
            return System.getProperty(propertyName)
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { Paths.get(it).toAbsolutePath().normalize() }
                ?: System.getenv(envName)
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { Paths.get(it).toAbsolutePath().normalize() }
                ?: defaultValue
        }
    }
}

/**
 * VIDEO becomes "video", written into the manifest's kind field.
 */
private fun MediaTranscodeKind.serializedName(): String = name.lowercase(Locale.ROOT)

/**
 * The sidecar is expected to be a JSON object with a "streams" array whose entries carry
 * codec_type. Read or parse failures, and a missing array, all give null.
 */
private fun detectTranscodeKind(path: Path): MediaTranscodeKind? {
    val analysis = runCatching {
        jsonCodec().parseToJsonElement(Files.readString(path, StandardCharsets.UTF_8)).jsonObject
    }.getOrNull() ?: return null

    val streams = analysis["streams"]?.jsonArray.orEmpty()
    return when {
        // Video wins when both types are present, so a file with a video and an audio stream
        // becomes VIDEO.
        streams.any { it.jsonObject["codec_type"]?.jsonPrimitive?.contentOrNull == "video" } -> MediaTranscodeKind.VIDEO
        streams.any { it.jsonObject["codec_type"]?.jsonPrimitive?.contentOrNull == "audio" } -> MediaTranscodeKind.AUDIO
        else -> null
    }
}

private fun sha1(value: String): String {
    val digest = MessageDigest.getInstance("SHA-1").digest(value.toByteArray(StandardCharsets.UTF_8))
    // Masking keeps negative bytes from being sign-extended. A byte of -1 becomes 255 and prints
    // as "ff", not "ffffffff". The 20 digest bytes give 40 lowercase hex characters.
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }
}
