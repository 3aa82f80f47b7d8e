/*
 * Runs library scans from three sources: manual calls, a fixed-delay timer and a file-system
 * watcher over the library roots. Every scan goes through one single-threaded executor, so scans
 * never overlap and run in submission order. Each scan moves a shared status snapshot through
 * running and then idle or failed (background requests mark it queued first), pushes a
 * notification to registered targets, and on success asks the optional analysis manager for a
 * pass. The watcher thread feeds change events into a debounce on the timer executor, which then
 * queues a watch scan. start schedules the timer once, while the watcher is rebuilt on every
 * configuration refresh, including those done by scanNow and after each successful scan.
 */
package com.velreria.mediaserver.server

import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.time.Clock
import java.time.Instant
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Readable label used in status messages and notification bodies; markCompleted lowercases it.
 */
internal fun LibraryScanTrigger.displayLabel(): String =
    when (this) {
        LibraryScanTrigger.MANUAL -> "Manual"
        LibraryScanTrigger.PERIODIC -> "Periodic"
        LibraryScanTrigger.WATCH -> "Watch"
    }

/**
 * Lowercase value sent under the "trigger" key of the notification data map.
 */
internal fun LibraryScanTrigger.serializedName(): String =
    when (this) {
        LibraryScanTrigger.MANUAL -> "manual"
        LibraryScanTrigger.PERIODIC -> "periodic"
        LibraryScanTrigger.WATCH -> "watch"
    }

/**
 * Each setting is read from a system property first, then an environment variable, then the
 * default; a periodic interval of zero or less turns the timer off.
 */
internal class ServerLibraryScanManager(
    private val service: MediaServerService,
    private val pushRelay: PushRelayClient = PushRelayClient(),
    private val mediaAnalysis: ServerMediaAnalysisManager? = null,
    private val clock: Clock = Clock.systemUTC(),
    private val periodicIntervalSeconds: Long = resolveLong(
        propertyName = PERIODIC_INTERVAL_PROPERTY,
        envName = PERIODIC_INTERVAL_ENV,
        defaultValue = DEFAULT_PERIODIC_INTERVAL_SECONDS,
    ),
    private val watchEnabled: Boolean = resolveBoolean(
        propertyName = WATCH_ENABLED_PROPERTY,
        envName = WATCH_ENABLED_ENV,
        defaultValue = true,
    ),
    private val watchDebounceSeconds: Long = resolveLong(
        propertyName = WATCH_DEBOUNCE_PROPERTY,
        envName = WATCH_DEBOUNCE_ENV,
        defaultValue = DEFAULT_WATCH_DEBOUNCE_SECONDS,
    ),
) {
    /**
     * Guards started, statusSnapshot, watchedRoots, the watcher fields, watchKeys and the debounce
     * future.
     */
    private val lock = Any()
    /**
     * One thread runs all scans, so a manual scan waits behind any queued background scans; daemon
     * threads do not keep the JVM alive.
     */
    private val scanExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "castara-library-scan").apply { isDaemon = true }
    }
    /**
     * Shared by the periodic schedule and the watcher debounce.
     */
    private val timerExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "castara-library-scan-timer").apply { isDaemon = true }
    }
    private var periodicFuture: ScheduledFuture<*>? = null
    private var watcherDebounceFuture: ScheduledFuture<*>? = null
    private var watchService: WatchService? = null
    private var watchThread: Thread? = null
    /**
     * Maps each key to the directory it watches, since event paths are relative to that directory.
     */
    private var watchKeys: MutableMap<WatchKey, Path> = linkedMapOf()
    /**
     * Roots from the latest refresh; the mark methods derive totalRoots and watchEnabled from
     * them.
     */
    private var watchedRoots: Set<Path> = emptySet()
    private var started = false
    /**
     * totalRoots stays 0 until the first refreshConfiguration.
     */
    private var statusSnapshot = LibraryScanStatus(
        state = LibraryScanState.IDLE,
        message = "Idle",
        watchEnabled = watchEnabled,
        periodicEnabled = periodicEnabled(),
        totalRoots = 0,
        lastUpdated = now(),
    )

    /**
     * The flag is checked and set under the lock, so only the first call goes on and later calls
     * return at once.
     */
    fun start() {
        synchronized(lock) {
            if (started) return
            started = true
        }
        // Loads roots and builds the watcher before the timer exists.
        refreshConfiguration()
        if (periodicEnabled()) {
            // The first run comes one interval after start (900 seconds by default); the task only
            // submits a scan, so the delay runs from that submission, not from the scan's end.
            periodicFuture = timerExecutor.scheduleWithFixedDelay(
                { requestBackgroundScan(LibraryScanTrigger.PERIODIC) },
                periodicIntervalSeconds,
                periodicIntervalSeconds,
                TimeUnit.SECONDS,
            )
        }
    }

    /**
     * Reads roots outside the lock, publishes them and the status together, then rebuilds the
     * watcher from scratch.
     */
    fun refreshConfiguration() {
        val roots = service.libraryRoots().toSet()
        synchronized(lock) {
            watchedRoots = roots
            statusSnapshot = statusSnapshot.copy(
                watchEnabled = watchEnabled && roots.isNotEmpty(),
                periodicEnabled = periodicEnabled(),
                totalRoots = roots.size,
                lastUpdated = now(),
            )
        }
        // Called outside the lock; restartWatcher takes it itself around each shared-field update.
        restartWatcher(roots)
    }

    fun status(): LibraryScanStatus = synchronized(lock) { statusSnapshot }

    /**
     * Blocks the caller until the scan executor runs it; no queued state is shown, and a scan
     * failure reaches the caller wrapped in the ExecutionException that Future.get throws.
     */
    fun scanNow(request: ScanLibrariesRequest): ScanResult {
        refreshConfiguration()
        return scanExecutor.submit(Callable {
            performScan(
                trigger = LibraryScanTrigger.MANUAL,
                request = request,
            )
        }).get()
    }

    /**
     * Periodic scans pass force = false, manual and watch scans force = true; a failure stays
     * inside the returned Future.
     */
    fun requestBackgroundScan(trigger: LibraryScanTrigger): Future<*> {
        markQueued(trigger)
        return scanExecutor.submit(Runnable {
            performScan(
                trigger = trigger,
                request = ScanLibrariesRequest(force = trigger != LibraryScanTrigger.PERIODIC),
            )
        })
    }

    /**
     * Runs on the scan thread; the status is marked running before the service is called.
     */
    private fun performScan(trigger: LibraryScanTrigger, request: ScanLibrariesRequest): ScanResult {
        markRunning(trigger)
        return try {
            service.scanLibraries(request).also { result ->
                refreshConfiguration()
                markCompleted(trigger, result)
                dispatchCompletedNotification(trigger, result)
                // Reached only on success, after the notifications.
                mediaAnalysis?.requestLibraryAnalysis()
            }
        } catch (error: Throwable) {
            markFailed(trigger, error)
            dispatchFailedNotification(trigger, error)
            // Rethrown so scanNow's caller sees the failure after status and notifications are
            // updated.
            throw error
        }
    }

    /**
     * Each mark method recomputes watchEnabled, periodicEnabled and totalRoots from the current
     * fields instead of keeping stale values.
     */
    private fun markQueued(trigger: LibraryScanTrigger) {
        synchronized(lock) {
            statusSnapshot = statusSnapshot.copy(
                state = LibraryScanState.QUEUED,
                trigger = trigger,
                message = "${trigger.displayLabel()} scan queued",
                watchEnabled = watchEnabled && watchedRoots.isNotEmpty(),
                periodicEnabled = periodicEnabled(),
                totalRoots = watchedRoots.size,
                lastUpdated = now(),
            )
        }
    }

    /**
     * Clears lastError left by an earlier failure.
     */
    private fun markRunning(trigger: LibraryScanTrigger) {
        synchronized(lock) {
            statusSnapshot = statusSnapshot.copy(
                state = LibraryScanState.RUNNING,
                trigger = trigger,
                message = "${trigger.displayLabel()} scan running",
                watchEnabled = watchEnabled && watchedRoots.isNotEmpty(),
                periodicEnabled = periodicEnabled(),
                totalRoots = watchedRoots.size,
                lastUpdated = now(),
                lastError = null,
            )
        }
    }

    /**
     * The message reads "1 item scanned via manual" for one item and "3 items scanned via watch"
     * for three; lastCompletedAt comes from the result, not the clock.
     */
    private fun markCompleted(trigger: LibraryScanTrigger, result: ScanResult) {
        synchronized(lock) {
            statusSnapshot = statusSnapshot.copy(
                state = LibraryScanState.IDLE,
                trigger = trigger,
                message = "${result.totalItems} item${if (result.totalItems == 1) "" else "s"} scanned via ${trigger.displayLabel().lowercase()}",
                watchEnabled = watchEnabled && watchedRoots.isNotEmpty(),
                periodicEnabled = periodicEnabled(),
                totalRoots = watchedRoots.size,
                lastUpdated = now(),
                lastCompletedAt = result.scannedAt,
                lastError = null,
            )
        }
    }

    /**
     * An exception without a message falls back to "Scan failed" for both message and lastError;
     * FAILED lasts until the next scan starts.
     */
    private fun markFailed(trigger: LibraryScanTrigger, error: Throwable) {
        synchronized(lock) {
            statusSnapshot = statusSnapshot.copy(
                state = LibraryScanState.FAILED,
                trigger = trigger,
                message = error.message ?: "Scan failed",
                watchEnabled = watchEnabled && watchedRoots.isNotEmpty(),
                periodicEnabled = periodicEnabled(),
                totalRoots = watchedRoots.size,
                lastUpdated = now(),
                lastError = error.message ?: "Scan failed",
            )
        }
    }

    /**
     * Returns before looking up the server name when no targets are registered.
     */
    private fun dispatchCompletedNotification(trigger: LibraryScanTrigger, result: ScanResult) {
        val targets = service.registeredPushTargets()
        if (targets.isEmpty()) return
        val serverName = service.currentServerName()
        val title = "$serverName · Library Scan Complete"
        val body = "${result.totalItems} item${if (result.totalItems == 1) "" else "s"} · ${trigger.displayLabel()}"
        // The data map holds only strings, so totalItems is converted, and title and body are
        // repeated inside it.
        val payload = PushRelayNotification(
            eventType = "scan.completed",
            title = title,
            body = body,
            data = mapOf(
                "eventType" to "scan.completed",
                "title" to title,
                "body" to body,
                "trigger" to trigger.serializedName(),
                "scannedAt" to result.scannedAt,
                "totalItems" to result.totalItems.toString(),
            ),
        )
        // Each send is wrapped on its own, so one failing target neither skips the rest nor fails
        // the scan.
        targets.forEach { target ->
            runCatching { pushRelay.send(serverName = serverName, target = target, notification = payload) }
        }
    }

    /**
     * Same shape as the completion notice, with the error message as body and as the "error"
     * entry.
     */
    private fun dispatchFailedNotification(trigger: LibraryScanTrigger, error: Throwable) {
        val targets = service.registeredPushTargets()
        if (targets.isEmpty()) return
        val serverName = service.currentServerName()
        val message = error.message ?: "Scan failed"
        val title = "$serverName · Library Scan Failed"
        val payload = PushRelayNotification(
            eventType = "scan.failed",
            title = title,
            body = message,
            data = mapOf(
                "eventType" to "scan.failed",
                "title" to title,
                "body" to message,
                "trigger" to trigger.serializedName(),
                "error" to message,
            ),
        )
        targets.forEach { target ->
            runCatching { pushRelay.send(serverName = serverName, target = target, notification = payload) }
        }
    }

    /**
     * The old watcher is always closed first, so turning watching off or having no roots leaves
     * none running; if no watch service can be created, watching is skipped without error.
     */
    private fun restartWatcher(roots: Set<Path>) {
        closeWatcher()
        if (!watchEnabled || roots.isEmpty()) return
        val localWatchService = runCatching { FileSystems.getDefault().newWatchService() }.getOrNull() ?: return
        // Keys are collected in a local map and published at once, before the loop thread starts.
        val newKeys = linkedMapOf<WatchKey, Path>()
        roots.forEach { root -> registerRecursively(root, localWatchService, newKeys) }
        synchronized(lock) {
            watchService = localWatchService
            watchKeys = newKeys
        }
        val thread = Thread(
            { watchLoop(localWatchService) },
            "castara-library-watch",
        ).apply { isDaemon = true }
        thread.start()
        synchronized(lock) {
            watchThread = thread
        }
    }

    /**
     * Fields are swapped out under the lock and closed outside it; closing makes take() throw
     * ClosedWatchServiceException, and the interrupt covers a thread blocked elsewhere.
     */
    private fun closeWatcher() {
        val localWatchService: WatchService?
        val localThread: Thread?
        synchronized(lock) {
            localWatchService = watchService
            localThread = watchThread
            watchService = null
            watchThread = null
            watchKeys = linkedMapOf()
        }
        runCatching { localWatchService?.close() }
        localThread?.interrupt()
    }

    /**
     * Each loop serves one key: it collects its events, requests at most one debounced scan, then
     * resets the key.
     */
    private fun watchLoop(localWatchService: WatchService) {
        while (true) {
            val key = try {
                localWatchService.take()
            } catch (_: ClosedWatchServiceException) {
                return
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return
            }

            // A key missing from the map, such as one from a replaced map, is reset and skipped.
            val directory = synchronized(lock) { watchKeys[key] }
            if (directory == null) {
                key.reset()
                continue
            }

            var shouldScan = false
            key.pollEvents().forEach { event ->
                when (event.kind()) {
                    // OVERFLOW means events were lost, so a scan is requested without knowing what
                    // changed.
                    StandardWatchEventKinds.OVERFLOW -> shouldScan = true
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    -> {
                        // OVERFLOW-style events carry no path; the scan is still requested, only
                        // the subdirectory registration is skipped. A sidecar that a scan or an
                        // analysis writes is no library change and requests no scan.
                        val changedRelativePath = event.context() as? Path
                        val changedPath = changedRelativePath?.let(directory::resolve)
                        // A null path makes the safe call yield null, which is not true, so the
                        // scan is still requested.
                        if (changedPath?.isDerivedLibraryArtifact() != true) shouldScan = true
                        if (changedPath == null) return@forEach
                        // Newly created subdirectories must be watched as well.
                        if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(changedPath)) {
                            // No destination is passed, so the new keys go straight into the live
                            // watchKeys map.
                            registerRecursively(changedPath, localWatchService)
                        }
                    }
                }
            }
            if (shouldScan) {
                scheduleWatcherScan()
            }
            // reset returns false once the key is no longer valid, for example when its directory
            // is deleted, so its mapping is dropped.
            if (!key.reset()) {
                synchronized(lock) {
                    watchKeys.remove(key)
                }
            }
        }
    }

    /**
     * Each request cancels the pending one without interrupting it; with the default 5 seconds,
     * events at 0, 2 and 4 seconds yield one watch scan request at about 9 seconds.
     */
    private fun scheduleWatcherScan() {
        // Debounce bursts of file-system events into a single scan.
        synchronized(lock) {
            watcherDebounceFuture?.cancel(false)
            watcherDebounceFuture = timerExecutor.schedule(
                Runnable { requestBackgroundScan(LibraryScanTrigger.WATCH) },
                watchDebounceSeconds,
                TimeUnit.SECONDS,
            )
        }
    }

    /**
     * Files.walk includes the root and every depth below it, and the stream is closed after use; a
     * root that is not a directory is ignored.
     */
    private fun registerRecursively(
        root: Path,
        watcher: WatchService,
        destination: MutableMap<WatchKey, Path>? = null,
    ) {
        if (!Files.isDirectory(root)) return
        Files.walk(root).use { stream ->
            stream
                .filter { Files.isDirectory(it) }
                .forEach { directory ->
                    registerDirectory(directory, watcher, destination)
                }
        }
    }

    /**
     * OVERFLOW is delivered without being registered; without a destination the key goes into the
     * live map.
     */
    private fun registerDirectory(
        directory: Path,
        watcher: WatchService,
        destination: MutableMap<WatchKey, Path>? = null,
    ) {
        val key = directory.register(
            watcher,
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_DELETE,
            StandardWatchEventKinds.ENTRY_MODIFY,
        )
        synchronized(lock) {
            (destination ?: watchKeys)[key] = directory
        }
    }

    /**
     * A zero or negative interval disables the periodic timer.
     */
    private fun periodicEnabled(): Boolean = periodicIntervalSeconds > 0

    /**
     * ISO-8601 text from the injected clock.
     */
    private fun now(): String = Instant.now(clock).toString()

    private companion object {
        const val PERIODIC_INTERVAL_PROPERTY = "castara.scan.intervalSeconds"
        const val PERIODIC_INTERVAL_ENV = "CASTARA_SCAN_INTERVAL_SECONDS"
        const val WATCH_ENABLED_PROPERTY = "castara.scan.watchEnabled"
        const val WATCH_ENABLED_ENV = "CASTARA_SCAN_WATCH_ENABLED"
        const val WATCH_DEBOUNCE_PROPERTY = "castara.scan.watchDebounceSeconds"
        const val WATCH_DEBOUNCE_ENV = "CASTARA_SCAN_WATCH_DEBOUNCE_SECONDS"
        // 15 minutes, as 900 seconds.
        const val DEFAULT_PERIODIC_INTERVAL_SECONDS = 15 * 60L
        const val DEFAULT_WATCH_DEBOUNCE_SECONDS = 5L

        // A property wins only if it parses: a property "abc" with an environment value "600"
        // gives 600, and neither set gives the default.
        fun resolveLong(propertyName: String, envName: String, defaultValue: Long): Long {
            System.getProperty(propertyName)?.toLongOrNull()?.let { return it }
            return System.getenv(envName)?.toLongOrNull() ?: defaultValue
        }

        // A set property hides the environment even if it is not "true"; any value other than
        // "true", in any case, gives false, so "yes" gives false.
        fun resolveBoolean(propertyName: String, envName: String, defaultValue: Boolean): Boolean {
            val raw = System.getProperty(propertyName) ?: System.getenv(envName) ?: return defaultValue
            return raw.equals("true", ignoreCase = true)
        }
    }
}
