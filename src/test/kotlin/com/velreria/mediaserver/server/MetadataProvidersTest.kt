/*
 * Checks that MediaServerService builds metadata previews through its HTTP MusicBrainz, TMDB and
 * TVDB clients, all pointed at standIn's base URL, which is built from catalogue.json. Each test
 * makes a service with service(), whose state file and library sit under the instance's temp
 * folder and which is initialized before use. It then creates folders under library/Castara and
 * asks for a preview by category id and by path relative to the category folder. The cases cover a
 * match, a miss whose message names the provider and the looked-up name, an HTTP error, a forced
 * scan that writes metadata.json, and a scan-completed push sent through a relay.
 */
package com.velreria.mediaserver.server

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import standins.MetadataProviderStandIn
import standins.PushRelayStandIn

class MetadataProvidersTest {
    /**
     * Created once per test class instance; the service's state file and library folder both live
     * under it.
     */
    private val dir: Path = Files.createTempDirectory("providers-test")
    /**
     * The relative path is resolved against the working directory of the test process, so the
     * tests must run from the project root.
     */
    private val standIn = MetadataProviderStandIn(Path.of("stubs/standins/catalogue.json"))

    /**
     * tvdbBaseUrl can be overridden so that one test breaks only the TVDB client while the other
     * two providers still reach standIn.
     */
    private fun service(tvdbBaseUrl: String = standIn.baseUrl) = MediaServerService(
        ServerStateStore(dir.resolve("state/state.json")),
        musicBrainzClient = HttpMusicBrainzClient(standIn.baseUrl),
        tmdbClient = HttpTmdbClient(apiKey = "key", bearerToken = null, baseUrl = standIn.baseUrl),
        tvdbClient = HttpTvdbClient(apiKey = "key", subscriberPin = null, baseUrl = tvdbBaseUrl),
    ).also { it.initialize(InitializeServerRequest(dir.resolve("library").toString()), "localhost", 0) }

    /**
     * initialize puts the server folder at <library>/Castara, so category folders such as Movies
     * or TV Shows must be created under it for the service to find them.
     */
    private fun folder(relative: String): Path = Files.createDirectories(dir.resolve("library/Castara").resolve(relative))

    @AfterTest
    fun stop() = standIn.close()

    @Test
    fun `a TMDB movie preview, and a movie it does not know`() {
        val service = service()
        folder("Movies/The.Matrix.1999.1080p")
        folder("Movies/Unknown Film (2001)")

        // The dotted release-style folder name is expected to resolve to the title The Matrix,
        // with the year 1999 in fields.
        val movie = service.previewMetadata("movies", "The.Matrix.1999.1080p")
        assertTrue(movie.available, movie.message)
        assertEquals("The Matrix", movie.title)
        assertEquals("1999", movie.fields["releaseYear"])
        // On a miss the message quotes the folder name as given, parentheses included.
        val missing = service.previewMetadata("movies", "Unknown Film (2001)")
        assertFalse(missing.available)
        assertEquals("No TMDB match found for Unknown Film (2001)", missing.message)
    }

    @Test
    fun `a TVDB series preview after login, and a series it does not know`() {
        val service = service()
        folder("TV Shows/Breaking Bad (2008)/Season 1")
        folder("TV Shows/Nothing Show")

        // A season folder is expected to preview its parent series, whose TVDB id is 81189.
        val series = service.previewMetadata("tv-shows", "Breaking Bad (2008)/Season 1")
        assertTrue(series.available, series.message)
        assertEquals("81189", series.fields["tvdbId"])
        assertEquals("No TVDB match found for Nothing Show", service.previewMetadata("tv-shows", "Nothing Show").message)
    }

    @Test
    fun `a MusicBrainz album preview, and an album it does not know`() {
        val service = service()
        folder("Music/Daft_Punk/Random.Access.Memories")
        folder("Music/Daft Punk/Homework")

        val album = service.previewMetadata("music", "Daft_Punk/Random.Access.Memories")
        assertTrue(album.available, album.message)
        // The summary joins artist, release type and release date with bullets; the artist comes
        // from the folder named Daft_Punk.
        assertEquals("Daft Punk • Album • 2013-05-17", album.summary)
        // For music the miss message joins artist and album as "artist - album".
        assertEquals("No MusicBrainz match found for Daft Punk - Homework", service.previewMetadata("music", "Daft Punk/Homework").message)
    }

    @Test
    fun `an HTTP error from the provider becomes the preview's message`() {
        // Adding /missing to the base URL makes the TVDB login get a 404, which the preview
        // reports as its message instead of throwing.
        val service = service(tvdbBaseUrl = "${standIn.baseUrl}/missing")
        folder("TV Shows/Friends")

        val preview = service.previewMetadata("tv-shows", "Friends")
        assertFalse(preview.available)
        assertEquals("TVDB login failed (404)", preview.message)
    }

    @Test
    fun `a scan with metadata refresh writes the fetched sidecar`() {
        val service = service()
        val movie = folder("Movies/Alien (1979)")

        // force = true makes the scan refresh metadata, so the fetched sidecar is written into the
        // movie folder.
        service.scanLibraries(ScanLibrariesRequest(force = true))

        // The expected text has a space after the colon, so the sidecar must be written as
        // pretty-printed JSON.
        assertContains(movie.resolve("metadata.json").readText(), "\"title\": \"Alien\"")
    }

    @Test
    fun `a completed scan notifies a registered device through the relay`() {
        val received = LinkedBlockingQueue<String>()
        // use closes the relay when the block ends, even if an assertion fails.
        PushRelayStandIn(onNotification = received::add).use { relay ->
            val service = service()
            val key = service.summary("localhost", 0).pairing.pairingKey
            // Registering a push token needs a session token, so the test pairs first with the key
            // from the summary.
            val session = checkNotNull(service.pair(PairRequest(pairingKey = key)).sessionToken)
            service.registerPushToken(session, PushTokenRegistrationRequest(token = "fcm-token", installationId = "install-1"))

            ServerLibraryScanManager(service, PushRelayClient(relay.endpoint)).scanNow(ScanLibrariesRequest())

            // The scan's notification may reach the relay after scanNow returns, so the test waits
            // up to 10 seconds; a null result fails assertNotNull.
            val body = assertNotNull(received.poll(10, TimeUnit.SECONDS))
            assertContains(body, "\"eventType\": \"scan.completed\"")
            assertContains(body, "\"token\": \"fcm-token\"")
        }
    }
}
