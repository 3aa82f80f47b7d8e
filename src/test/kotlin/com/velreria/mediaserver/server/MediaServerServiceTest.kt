/*
 * Tests MediaServerService with a temp state directory, a clock the test can move, and metadata
 * clients that record their queries and find nothing. Cases cover pairing and session expiry,
 * refusal of paths that leave a library root, upload planning, custom categories, title and year
 * parsing, local sidecar metadata, and watch-triggered scans. They also cover the analysis,
 * transcode and playback chain, which needs an ffmpeg executable on the PATH.
 */
package com.velreria.mediaserver.server

import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class MediaServerServiceTest {
    /**
     * The service takes its time from this clock, so expiry can be tested by moving now forward
     * instead of waiting.
     */
    private class MutableClock(var now: Instant) : Clock() {
        override fun instant(): Instant = now
        override fun getZone() = ZoneOffset.UTC
        override fun withZone(zone: java.time.ZoneId?) = this
    }

    private val dir: Path = Files.createTempDirectory("service-test")
    private val clock = MutableClock(Instant.parse("2026-01-01T00:00:00Z"))
    private val movieQueries = mutableListOf<TmdbMovieQuery>()
    private val seriesQueries = mutableListOf<TvdbSeriesQuery>()
    private val service = MediaServerService(
        ServerStateStore(dir.resolve("state/state.json")),
        clock = clock,
        tmdbClient = object : TmdbClient {
            // Finds no match but records each title and year, so tests can check how names were
            // parsed.
            override fun searchMovie(title: String, year: Int?): TmdbMovie? = null.also { movieQueries += TmdbMovieQuery(title, year) }
        },
        tvdbClient = object : TvdbClient {
            override fun searchSeries(title: String, year: Int?): TvdbSeries? = null.also { seriesQueries += TvdbSeriesQuery(title, year) }
        },
    )
    /**
     * These tests expect initialization with the library destination to put the server folder at
     * this path.
     */
    private val serverFolder: Path = dir.resolve("library/Castara")

    /**
     * Every test calls this first; a password, when given, makes pairing require it.
     */
    private fun initialize(password: String? = null) =
        service.initialize(InitializeServerRequest(dir.resolve("library").toString(), password = password), "localhost", 0)

    /**
     * The key is read back from the summary because the state generates it.
     */
    private fun pairingKey() = service.summary("localhost", 0).pairing.pairingKey

    @Test
    fun `pairing refuses a wrong key, a missing and a wrong password`() {
        initialize(password = "secret")
        // Refusals come back as messages rather than exceptions. The checks cover the key first,
        // then whether a password was given, then whether it matches.
        assertEquals("Invalid access key", service.pair(PairRequest(pairingKey = "wrong", password = "secret")).message)
        assertEquals("Password required", service.pair(PairRequest(pairingKey = pairingKey())).message)
        assertEquals("Password invalid", service.pair(PairRequest(pairingKey = pairingKey(), password = "guess")).message)
        // A lowercased key and a password with surrounding spaces are still accepted.
        val accepted = service.pair(PairRequest(pairingKey = pairingKey().lowercase(), password = " secret "))
        assertTrue(accepted.accepted)
        // The returned token resolves to its own session.
        assertEquals(accepted.sessionToken, service.requireSession(accepted.sessionToken!!).token)
    }

    @Test
    fun `a session expires after a day, a remembered device after thirty days`() {
        initialize()
        val daySession = service.pair(PairRequest(pairingKey = pairingKey(), deviceName = "Tablet")).sessionToken!!
        val remembered = service.pair(PairRequest(pairingKey = pairingKey(), rememberDevice = true, deviceName = "Phone"))
        // Remembering the device sets expiry thirty days after the clock's instant.
        assertEquals("2026-01-31T00:00:00Z", remembered.expiresAt)

        // Twenty-five hours pass: past the one-day session, well inside the remembered one.
        clock.now = clock.now.plus(Duration.ofHours(25))

        assertFailsWith<SecurityException> { service.requireSession(daySession) }
        // Push registration with the expired token is refused with the same exception.
        assertFailsWith<SecurityException> { service.registerPushToken(daySession, PushTokenRegistrationRequest(token = "t", installationId = "i")) }
        assertEquals("Phone", service.requireSession(remembered.sessionToken!!).deviceName)
    }

    @Test
    fun `paths that climb out of a library root are refused`() {
        initialize()
        Files.createDirectories(serverFolder.resolve("Movies/Film"))
        // A relative path whose dot-dot segments climb above the category root is refused, even
        // though its first segment exists.
        val climb = assertFailsWith<IllegalArgumentException> { service.resolveLibraryTarget("movies", "Film/../../../state") }
        assertEquals("Library path is invalid", climb.message)
        assertFailsWith<IllegalArgumentException> { service.listLibraryItems("movies", "..") }
        // Uploading into the temp directory itself, which lies outside the server folder, fails
        // the target check.
        val outside = assertFailsWith<IllegalArgumentException> { service.uploadFile(dir.toString(), "a.mkv", "x".byteInputStream()) }
        assertEquals("Target path is invalid", outside.message)
        val nested = assertFailsWith<IllegalArgumentException> {
            // A relativePath that climbs out is refused as an invalid folder name, a separate
            // check from the target path.
            service.uploadFile(serverFolder.resolve("Movies/Film").toString(), "a.mkv", "x".byteInputStream(), "../..")
        }
        assertEquals("Folder name is invalid", nested.message)
    }

    @Test
    fun `upload planning in each folder mode`() {
        initialize()
        // With the default mode and category, the plan creates Movies/New Film; the colon is
        // removed from the folder name.
        val created = service.planUpload(UploadPlanRequest(primaryFolder = "New: Film", fileNames = listOf("a.mkv")))
        assertEquals(listOf(serverFolder.resolve("Movies/New Film").toString()), created.createdDirectories)
        assertEquals(1, created.plannedFiles)

        val existing = UploadPlanRequest(folderMode = FolderMode.EXISTING_FOLDER, primaryFolder = "Absent", fileNames = listOf("a.mkv"))
        // EXISTING_FOLDER refuses a folder that is absent, then resolves to the folder the first
        // plan created.
        assertEquals("Existing folder not found", assertFailsWith<IllegalArgumentException> { service.planUpload(existing) }.message)
        assertEquals(created.resolvedPath, service.planUpload(existing.copy(primaryFolder = "New Film")).resolvedPath)

        val subfolder = UploadPlanRequest(folderMode = FolderMode.NEW_SUBFOLDER, primaryFolder = "Season 1", fileNames = listOf("e1.mkv"))
        // NEW_SUBFOLDER requires a parent folder; given one, it nests the new folder inside it.
        assertEquals("Parent folder is required", assertFailsWith<IllegalArgumentException> { service.planUpload(subfolder) }.message)
        val season = service.planUpload(subfolder.copy(categoryType = LibraryType.MOVIES, parentFolder = "New Film"))
        assertEquals(serverFolder.resolve("Movies/New Film/Season 1").toString(), season.resolvedPath)
    }

    @Test
    fun `an upload plan for a custom category creates the category`() {
        initialize()
        val request = UploadPlanRequest(categoryType = LibraryType.CUSTOM, primaryFolder = "Trip", fileNames = listOf("a.mp4"))
        // A CUSTOM upload without a category name is refused.
        assertEquals("Custom category name is required", assertFailsWith<IllegalArgumentException> { service.planUpload(request) }.message)

        // The id comes from the name, so Home & Away becomes home-and-away, while the folder keeps
        // the name as given.
        val plan = service.planUpload(request.copy(categoryName = "Home & Away"))

        assertEquals("home-and-away", plan.categoryId)
        assertEquals(serverFolder.resolve("Home & Away/Trip").toString(), plan.resolvedPath)
        val category = service.summary("localhost", 0).categories.single { it.id == "home-and-away" }
        assertEquals(LibraryType.CUSTOM, category.type)
        // A category created this way takes its metadata from local files.
        assertEquals(MetadataProvider.LOCAL_FILES, category.metadataProvider)
    }

    @Test
    fun `movie and series titles and years are read from folder and file names`() {
        initialize()
        // Three layouts: a folder with the year in parentheses, a file whose name has underscores,
        // dots and release tags, and a season folder inside a show folder.
        Files.createDirectories(serverFolder.resolve("Movies/Alien (1979)"))
        serverFolder.resolve("Movies/Blade_Runner.2049.2160p.WEB-DL.x265.mkv").writeText("")
        Files.createDirectories(serverFolder.resolve("TV Shows/Show_Name (2005)/Season 2"))

        service.previewMetadata("movies", "Alien (1979)")
        service.previewMetadata("movies", "Blade_Runner.2049.2160p.WEB-DL.x265.mkv")
        service.previewMetadata("tv-shows", "Show_Name (2005)/Season 2")

        // Underscores and dots become spaces, the year comes from the parentheses or the
        // dot-separated part after the title, and later tags are dropped. The season folder
        // queries its show.
        assertEquals(listOf(TmdbMovieQuery("Alien", 1979), TmdbMovieQuery("Blade Runner", 2049)), movieQueries)
        assertEquals(listOf(TvdbSeriesQuery("Show Name", 2005)), seriesQueries)
    }

    @Test
    fun `local sidecars are previewed from JSON and text, and applied`() {
        initialize()
        val film = Files.createDirectories(serverFolder.resolve("Movies/Film"))
        film.resolve("film.mkv").writeText("")
        // The .nfo holds colon-separated lines; a line without a separator does not stop the
        // preview.
        film.resolve("film.nfo").writeText("Title: Nfo Title\nPlot: Text plot\nno separator")
        film.resolve("metadata.json").writeText("""{"name":"Json Name","year":2001}""")

        // Previewing the file reads the text sidecar named after it. Previewing the folder reads
        // metadata.json, whose numeric year comes back as the string 2001.
        val text = service.previewMetadata("movies", "Film/film.mkv")
        assertEquals("Nfo Title" to "Text plot", text.title to text.summary)
        val json = service.previewMetadata("movies", "Film")
        assertEquals("Json Name", json.title)
        assertEquals("2001", json.fields["year"])

        // A blank title and these fields entries do not count as metadata, so apply refuses the
        // request.
        val empty = ApplyMetadataRequest("movies", "Film/film.mkv", title = " ", fields = mapOf("title" to "x", "" to "y"))
        assertEquals("At least one metadata field is required", assertFailsWith<IllegalArgumentException> { service.applyMetadata(empty) }.message)
        // Adding a summary makes the request valid. It is saved to film.json beside the file, and
        // the returned fields hold only the summary.
        val applied = service.applyMetadata(empty.copy(summary = "Saved plot"))
        assertEquals("Saved to film.json", applied.message)
        assertEquals("Saved plot", applied.summary)
        assertEquals(mapOf("summary" to "Saved plot"), applied.fields)
    }

    @Test
    fun `a media file copied into a watched root brings a watch scan, a sidecar written after it none`() {
        initialize()
        val movies = serverFolder.resolve("Movies")
        // Watching is on with a one-second debounce; PushRelayClient(null) sends nothing.
        val scans = ServerLibraryScanManager(service, PushRelayClient(null), watchEnabled = true, watchDebounceSeconds = 1)
        scans.start()
        val source = dir.resolve("film.mkv").apply { writeText("frames") }

        Files.copy(source, movies.resolve("film.mkv"))
        // Waits up to 20 seconds for the first completed scan, which must have come from the
        // watch.
        val deadline = System.nanoTime() + 20_000_000_000
        while (scans.status().lastCompletedAt == null && System.nanoTime() < deadline) Thread.sleep(100)
        val watched = scans.status()
        assertEquals(LibraryScanTrigger.WATCH to LibraryScanState.IDLE, watched.trigger to watched.state)

        // Writing an analysis sidecar must not start a scan, so after three seconds the status is
        // unchanged.
        movies.resolve("film.mkv.castara.analysis.json").writeText("{}")
        Thread.sleep(3_000)

        assertEquals(watched, scans.status())
    }

    @Test
    fun `an analyzed and transcoded clip offers the transcoded source first`() {
        initialize()
        val clip = serverFolder.resolve("Movies/clip.mkv")
        // ffmpeg generates a one-second 64x64 test pattern with a sine tone, so the test needs
        // ffmpeg on the PATH.
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=10",
            "-f", "lavfi", "-i", "sine=duration=1", "-shortest", clip.toString(),
        ).inheritIO().start()
        assertEquals(0, ffmpeg.waitFor())
        // This file is not a real video, so only clip.mkv is expected to count as analyzed and
        // transcoded.
        serverFolder.resolve("Movies/broken.mkv").writeText("not a video")
        // Transcoded output goes under the temp directory.
        val transcode = ServerMediaTranscodeManager(service, PushRelayClient(null), artifactRoot = dir.resolve("transcodes"))
        val analysis = ServerMediaAnalysisManager(service, PushRelayClient(null), transcode)

        // Analysis is awaited through its future; the transcode status is then polled until it
        // records a completion or an error.
        analysis.requestLibraryAnalysis()!!.get()
        val deadline = System.nanoTime() + 60_000_000_000
        while (transcode.status().lastCompletedAtIso == null && transcode.status().lastError == null && System.nanoTime() < deadline) {
            Thread.sleep(100)
        }

        assertEquals(1, analysis.status().analyzedFiles)
        assertEquals(1, transcode.status().transcodedFiles, transcode.status().lastError)
        val playback = ServerPlaybackManager(service, transcode).resolvePlayback("movies", "clip.mkv", "host", 1)
        // With a transcode present, playback lists it first and prefers it, and its URL selects it
        // with source=transcoded.
        assertEquals(listOf("transcoded", "original"), playback.sources.map { it.id })
        assertEquals("transcoded", playback.preferredSourceId)
        assertEquals("video/mp4", playback.sources.first().mimeType)
        assertContains(playback.sources.first().url, "source=transcoded")
        assertFalse(playback.sources.last().transcoded)

        // A run that ffmpeg did not finish leaves its output without a manifest.
        Files.walk(dir.resolve("transcodes")).use { paths -> paths.filter { it.endsWith("transcode.json") }.forEach(Files::delete) }
        // Without the manifest, the transcoded output is ignored and only the original is offered.
        assertEquals(listOf("original"), ServerPlaybackManager(service, transcode).resolvePlayback("movies", "clip.mkv", "host", 1).sources.map { it.id })
        // A new pass brings the transcode back and again counts one transcoded file.
        transcode.requestLibraryTranscode()!!.get()
        assertEquals(1, transcode.status().transcodedFiles)
    }

    @Test
    fun `a transcode root that cannot be created fails the pass`() {
        initialize()
        // A plain file stands where a directory is needed, so creating the transcode root beneath
        // it fails.
        val blocker = Files.createFile(dir.resolve("blocker"))
        val transcode = ServerMediaTranscodeManager(service, PushRelayClient(null), artifactRoot = blocker.resolve("transcodes"))

        transcode.requestLibraryTranscode()!!.get()

        // The failed pass leaves nothing queued and records lastError.
        assertFalse(transcode.status().queued)
        assertNotNull(transcode.status().lastError)
    }
}
