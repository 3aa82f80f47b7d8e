/*
 * Exercises the server's HTTP routes through TestServer.call, parsing each JSON reply with
 * kotlinx.serialization. Every test shares the single server and library that TestServer starts,
 * so state carries from one test to the next: created folders, the current pairing key and
 * registered sessions. Tests therefore read values such as the pairing key from the server instead
 * of assuming them, and they use lower bounds where earlier tests may have added items. Most tests
 * pair a successful call with a malformed or unknown input that must be refused with 400, 401 or
 * 416.
 */
package com.velreria.mediaserver.server

import com.velreria.mediaserver.server.TestServer.call
import java.nio.file.Files
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ServerRoutesTest {
    /**
     * Throws if the body is not a JSON object, so a non-JSON error page fails the test at this
     * point.
     */
    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject
    /**
     * Returns a primitive's content as text, so booleans and numbers come back as strings such as
     * "true" or "11"; a missing key throws NoSuchElementException.
     */
    private fun JsonObject.string(name: String): String = getValue(name).jsonPrimitive.content

    @Test
    fun health() {
        val response = call("GET", "/api/health")
        assertEquals(200, response.statusCode())
        assertEquals("ok", json(response.text).string("status"))
    }

    @Test
    fun `initialize then summary`() {
        // A blank destination is refused, and the summary still shows the folder that TestServer's
        // own initialize call set up.
        assertEquals(400, call("POST", "/api/server/initialize", """{"destinationPath":" "}""").statusCode())
        val summary = json(call("GET", "/api/server").text)
        assertEquals(TestServer.library.resolve("Castara").toString(), summary.getValue("setup").jsonObject.string("serverFolder"))
    }

    @Test
    fun `pair with the key, then with a wrong one`() {
        val key = json(call("GET", "/api/server").text).getValue("pairing").jsonObject.string("pairingKey")
        val accepted = json(call("POST", "/api/pair", """{"pairingKey":"$key","deviceName":"Pixel"}""").text)
        assertEquals("true", accepted.string("accepted"))
        val session = accepted.string("sessionToken")
        // The session token is sent as a Bearer credential and is accepted.
        assertEquals(200, call("GET", "/api/server", null, "Authorization", "Bearer $session").statusCode())
        // A wrong key still gets a JSON reply, with accepted set to false, and not an error
        // status.
        assertEquals("false", json(call("POST", "/api/pair", """{"pairingKey":"nope"}""").text).string("accepted"))
    }

    @Test
    fun `rotate the key and show it as QR JSON and SVG`() {
        val before = json(call("GET", "/api/pairing/qr").text).string("pairingKey")
        val rotated = json(call("POST", "/api/pairing/rotate").text).string("pairingKey")
        assertNotEquals(before, rotated)
        assertContains(json(call("GET", "/api/pairing/qr").text).string("payload"), "key=$rotated")
        val svg = call("GET", "/api/pairing/qr.svg?size=200")
        // The media type is compared without parameters such as charset, which may follow ';'.
        assertEquals("image/svg+xml", svg.headers().firstValue("Content-Type").get().substringBefore(';'))
        assertTrue(svg.text.startsWith("<svg"))
        // A size that is not a number is refused with 400.
        assertEquals(400, call("GET", "/api/pairing/qr.svg?size=big").statusCode())
    }

    @Test
    fun `register a push token for the session`() {
        val key = json(call("GET", "/api/pairing/qr").text).string("pairingKey")
        val session = json(call("POST", "/api/pair", """{"pairingKey":"$key","deviceName":"Push phone"}""").text).string("sessionToken")
        val auth = arrayOf("Authorization", "Bearer $session")
        val registered = call("POST", "/api/push/register", """{"token":"t1","installationId":"i1"}""", *auth)
        assertEquals("true", json(registered.text).string("registered"))
        // The same token is refused when the body names the apns provider, while the first
        // request, with no provider given, was accepted.
        assertEquals(400, call("POST", "/api/push/register", """{"provider":"apns","token":"t1","installationId":"i1"}""", *auth).statusCode())
    }

    @Test
    fun `create a category and set its metadata policy`() {
        val category = json(call("POST", "/api/categories", """{"name":"Home Videos"}""").text)
        // The id is derived from the name, so "Home Videos" becomes "home-videos", while the
        // folder keeps the name as typed.
        assertEquals("home-videos", category.string("id"))
        assertTrue(Files.isDirectory(TestServer.library.resolve("Castara/Home Videos")))
        val policy = """{"categoryId":"home-videos","metadataLookup":false,"metadataProvider":"local-files","metadataRefreshOnScan":false}"""
        assertEquals("false", json(call("POST", "/api/categories/metadata-policy", policy).text).string("metadataLookup"))
        // A policy for a category id that does not exist is refused.
        assertEquals(400, call("POST", "/api/categories/metadata-policy", policy.replace("home-videos", "nothing")).statusCode())
    }

    @Test
    fun `scan now, then its status`() {
        Files.createDirectories(TestServer.movies.resolve("Scanned (2001)"))
        val result = json(call("POST", "/api/library/scan", "{}").text)
        // The library is shared, so folders from other tests may also be counted; only a lower
        // bound of 1 holds.
        assertTrue(result.string("totalItems").toInt() >= 1)
        // The status reads idle right after the scan call returns.
        assertEquals("idle", json(call("GET", "/api/library/scan/status").text).string("state"))
        // A JSON array in place of the request object is refused with 400.
        assertEquals(400, call("POST", "/api/library/scan", "[]").statusCode())
    }

    @Test
    fun `browse a folder`() {
        Files.createDirectories(TestServer.movies.resolve("Browse/Extras"))
        val items = json(call("GET", "/api/library/items?categoryId=movies&relativePath=Browse").text)
        // toString gives compact JSON with no spaces, which is why the search text has none; child
        // entries carry paths relative to the category.
        assertContains(items.getValue("items").toString(), "\"relativePath\":\"Browse/Extras\"")
        // A relative path that climbs out of the category folder is refused.
        assertEquals(400, call("GET", "/api/library/items?categoryId=movies&relativePath=../..").statusCode())
    }

    @Test
    fun `preview and apply metadata from a local sidecar`() {
        val folder = Files.createDirectories(TestServer.movies.resolve("Sidecar"))
        // The sidecar holds only a title, and the preview reads it back.
        folder.resolve("metadata.json").writeText("""{"title":"Local Title"}""")
        val preview = json(call("GET", "/api/metadata/preview?categoryId=movies&relativePath=Sidecar").text)
        assertEquals("Local Title", preview.string("title"))
        val empty = """{"categoryId":"movies","relativePath":"Sidecar","title":" "}"""
        // A blank title is refused; the same body with a real title put in its place is then
        // accepted.
        assertEquals(400, call("POST", "/api/metadata/apply", empty).statusCode())
        val applied = json(call("POST", "/api/metadata/apply", empty.replace("\" \"", "\"New Title\"")).text)
        assertEquals("New Title", applied.string("title"))
    }

    @Test
    fun `plan an upload, then send the file`() {
        // A plan with no file names is refused.
        assertEquals(400, call("POST", "/api/uploads/plan", """{"primaryFolder":"Upload","fileNames":[]}""").statusCode())
        val plan = json(call("POST", "/api/uploads/plan", """{"primaryFolder":"Upload","fileNames":["a.mkv"]}""").text)
        val target = plan.string("resolvedPath")
        val bytes = "movie bytes"
        // The planned path is URL-encoded into the query, and relativePath Disc%201 decodes to a
        // subfolder named "Disc 1" under it.
        val uploaded = json(call("POST", "/api/uploads/file?resolvedPath=${urlEncode(target)}&fileName=a.mkv&relativePath=Disc%201", bytes).text)
        // "movie bytes" is 11 ASCII characters, so 11 bytes are expected.
        assertEquals(bytes.length.toString(), uploaded.string("bytesWritten"))
        assertEquals(bytes, java.nio.file.Path.of(target, "Disc 1", "a.mkv").toFile().readText())
    }

    @Test
    fun `list, enqueue, cancel and retry magnet imports`() {
        // Only the list and the refusals are checked: a blank magnet link, and cancel or retry of
        // a job id that does not exist.
        assertEquals(200, call("GET", "/api/magnet-imports").statusCode())
        assertEquals(400, call("POST", "/api/magnet-imports", """{"primaryFolder":"M","magnetLink":" "}""").statusCode())
        assertEquals(400, call("POST", "/api/magnet-imports/cancel", """{"jobId":"unknown"}""").statusCode())
        assertEquals(400, call("POST", "/api/magnet-imports/retry", """{"jobId":"unknown"}""").statusCode())
    }

    @Test
    fun `playback details and the stream with ranges`() {
        val folder = Files.createDirectories(TestServer.movies.resolve("Play"))
        // The file holds the bytes 0 to 9, so each byte's value equals its offset and every slice
        // is easy to check.
        val content = ByteArray(10) { it.toByte() }
        folder.resolve("clip.mp4").writeBytes(content)
        val details = json(call("GET", "/api/playback?categoryId=movies&relativePath=Play/clip.mp4").text)
        assertEquals("original", details.string("preferredSourceId"))
        // A folder is not a playable file and is refused.
        assertEquals(400, call("GET", "/api/playback?categoryId=movies&relativePath=Play").statusCode())

        val stream = "/api/playback/stream?categoryId=movies&relativePath=Play/clip.mp4"
        val whole = call("GET", stream)
        assertEquals(200, whole.statusCode())
        assertContentEquals(content, whole.body())
        assertEquals("bytes", whole.headers().firstValue("Accept-Ranges").get())
        // HTTP ranges are inclusive: bytes=2-5 is 4 bytes at offsets 2 to 5, which is
        // copyOfRange(2, 6) with its exclusive end.
        val part = call("GET", stream, null, "Range", "bytes=2-5")
        assertEquals(206, part.statusCode())
        assertEquals("bytes 2-5/10", part.headers().firstValue("Content-Range").get())
        assertContentEquals(content.copyOfRange(2, 6), part.body())
        // A suffix range bytes=-3 asks for the last 3 bytes of 10, which are offsets 7 to 9.
        assertContentEquals(content.copyOfRange(7, 10), call("GET", stream, null, "Range", "bytes=-3").body())
        // An open-ended range bytes=7- runs to the last byte, so it is reported as 7-9 of 10.
        assertEquals("bytes 7-9/10", call("GET", stream, null, "Range", "bytes=7-").headers().firstValue("Content-Range").get())
        // A range that starts past the 10-byte file cannot be served and gets 416.
        assertEquals(416, call("GET", stream, null, "Range", "bytes=20-30").statusCode())
    }

    @Test
    fun `analysis and transcode statuses`() {
        // Only the keys are checked, not their values, so the test passes whatever the tools
        // report.
        assertTrue(json(call("GET", "/api/media/analysis").text).containsKey("available"))
        assertTrue(json(call("GET", "/api/media/transcode").text).containsKey("ffmpegAvailable"))
    }

    @Test
    fun `the setup page`() {
        val page = call("GET", "/")
        assertEquals(200, page.statusCode())
        // The root page must contain the initialize route, which it uses to set up the server.
        assertContains(page.text, "/api/server/initialize")
    }

    @Test
    fun `an unknown session token is refused`() {
        // With no Authorization header the same route answers 200, so only an unknown token that
        // is actually sent gets 401.
        assertEquals(401, call("GET", "/api/server", null, "Authorization", "Bearer unknown").statusCode())
    }
}
