/*
 * Tests magnet imports end to end against local TorrentSeeder instances. The cases are a seeded
 * folder landing in the planned library folder, a canceled download that is retried, and an
 * unreachable peer failing at the metadata step. Each test starts its own seeder, the AfterTest
 * hook closes them all, and awaitState polls the manager's job list until a job reaches an
 * expected state.
 */
package com.velreria.mediaserver.server

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import standins.TorrentSeeder

class MagnetImportTest {
    private val dir: Path = Files.createTempDirectory("magnet-test")
    private val service = MediaServerService(ServerStateStore(dir.resolve("state/state.json")))
    /**
     * Working files go under the test's temp directory, apart from the library and the state.
     */
    private val manager = ServerMagnetImportManager(service, workingDirectory = dir.resolve("work"))
    private val seeders = mutableListOf<TorrentSeeder>()

    @AfterTest
    fun stopSeeders() = seeders.forEach(TorrentSeeder::close)

    private fun seedFolder(vararg sizes: Int): Path {
        val folder = Files.createDirectories(dir.resolve("seed/pack"))
        // Each part's bytes come from Random seeded with its index, so contents repeat between
        // runs and differ between parts.
        sizes.forEachIndexed { index, size -> folder.resolve("part$index.bin").writeBytes(Random(index).nextBytes(size)) }
        return folder
    }

    private fun request(link: String) = MagnetImportRequest(primaryFolder = "Seeded", magnetLink = link)

    private fun awaitState(id: String, seconds: Long, vararg states: MagnetImportState): MagnetImportJobSnapshot {
        // Polls every 100 ms until the deadline. Any listed state ends the wait, so tests also
        // list the opposite outcome, which then fails an assertion instead of waiting out the
        // time-out.
        val deadline = System.nanoTime() + seconds * 1_000_000_000
        while (System.nanoTime() < deadline) {
            manager.list().items.first { it.id == id }.takeIf { it.state in states }?.let { return it }
            Thread.sleep(100)
        }
        // On a time-out the error includes the job's last snapshot, which shows where it stalled.
        error("Job $id never reached ${states.toList()}: ${manager.list().items.first { it.id == id }}")
    }

    @Test
    fun `a seeded folder is imported into the planned folder`() {
        // Each test initializes the service with a library destination before it enqueues an
        // import.
        service.initialize(InitializeServerRequest(destinationPath = dir.resolve("library").toString()), "localhost", 0)
        val folder = seedFolder(300_000, 70_000)
        val link = TorrentSeeder(folder).also(seeders::add).magnetLink

        // Waiting on both end states lets a failure show up in the assertion, with job.detail as
        // its message.
        val job = awaitState(manager.enqueue(request(link)).id, 60, MagnetImportState.SUCCEEDED, MagnetImportState.FAILED)

        assertEquals(MagnetImportState.SUCCEEDED, job.state, job.detail)
        assertEquals(2, job.fileCount)
        // The seeded folder's own name, pack, appears under the resolved path.
        val target = Path.of(job.resolvedPath!!).resolve("pack")
        listOf("part0.bin", "part1.bin").forEach { name ->
            assertContentEquals(folder.resolve(name).readBytes(), target.resolve(name).readBytes())
        }
    }

    @Test
    fun `a canceled download ends canceled and a retry imports again`() {
        service.initialize(InitializeServerRequest(destinationPath = dir.resolve("library").toString()), "localhost", 0)
        // The first part is 4,000,000 bytes, which gives the job a download phase that awaitState
        // can catch before the cancel.
        val link = TorrentSeeder(seedFolder(4_000_000, 1_000)).also(seeders::add).magnetLink
        val first = awaitState(manager.enqueue(request(link)).id, 60, MagnetImportState.DOWNLOADING)

        manager.cancel(first.id)
        // SUCCEEDED is also accepted, so a download that finishes before the cancel fails the
        // assertion instead of timing out.
        val canceled = awaitState(first.id, 30, MagnetImportState.CANCELED, MagnetImportState.SUCCEEDED)

        assertEquals(MagnetImportState.CANCELED, canceled.state)
        // A canceled job is retryable. retry returns a job whose id is then awaited to success.
        assertTrue(canceled.retryable)
        val retried = awaitState(manager.retry(first.id).id, 60, MagnetImportState.SUCCEEDED, MagnetImportState.FAILED)
        assertEquals(MagnetImportState.SUCCEEDED, retried.state, retried.detail)
    }

    @Test
    fun `a link whose peer never answers fails after the metadata time-out and can be retried`() {
        service.initialize(InitializeServerRequest(destinationPath = dir.resolve("library").toString()), "localhost", 0)
        // Binding port 0 and then closing the socket gives a local port where nothing listens, so
        // the peer named in the link never answers.
        val silentPort = java.net.ServerSocket(0).use { it.localPort }
        // x.pe names that peer address directly in the magnet link.
        val link = "magnet:?xt=urn:btih:${"ab".repeat(20)}&x.pe=127.0.0.1:$silentPort"

        // The wait is 90 seconds because failure only comes after the metadata time-out.
        val job = awaitState(manager.enqueue(request(link)).id, 90, MagnetImportState.FAILED, MagnetImportState.SUCCEEDED)

        assertEquals(MagnetImportState.FAILED, job.state)
        // The detail is the exact message the manager reports when metadata cannot be fetched.
        assertEquals("Unable to fetch torrent metadata from the magnet link.", job.detail)
        assertTrue(job.retryable)
    }
}
