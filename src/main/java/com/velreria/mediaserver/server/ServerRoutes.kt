/*
 * Builds the server's managers and exposes them as Ktor JSON routes. Each call first passes an
 * interceptor: health and pairing are open, a bearer token becomes a session stored in the call
 * attributes, and calls without a token are answered only from loopback. Handlers delegate to the
 * service or a manager, and StatusPages maps any thrown exception to a status code and a message
 * body. Playback streaming serves a whole file or a single byte range, which parseByteRange checks
 * against the file length.
 */
package com.velreria.mediaserver.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.header
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.request.receiveStream
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondOutputStream
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.util.AttributeKey
import java.io.RandomAccessFile
import java.net.InetAddress
import java.nio.channels.Channels
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the session found for the bearer token. Loopback calls without a token have none, so
 * handlers read it with getOrNull.
 */
private val SessionKey = AttributeKey<SessionRecord>("castara-session")

/**
 * Creates the server's parts, joins them, starts the library scans and serves the HTTP surface.
 */
internal fun Application.mediaServerModule(config: ServerRuntimeConfig) {
    // State lives in state.json under the default state directory, and every manager below shares
    // this one service.
    val service = MediaServerService(ServerStateStore(defaultStateDirectory().resolve("state.json")))
    val pushRelay = PushRelayClient()
    // Construction follows dependency order: analysis gets transcode, scans get analysis, and only
    // the scan manager is started here.
    val transcode = ServerMediaTranscodeManager(service, pushRelay)
    val analysis = ServerMediaAnalysisManager(service, pushRelay, transcode)
    val scans = ServerLibraryScanManager(service, pushRelay, analysis).apply { start() }
    val playback = ServerPlaybackManager(service, transcode)
    val magnets = ServerMagnetImportManager(service, pushRelay)
    val host = config.advertisedHost
    val port = config.port

    // The same JSON codec encodes route bodies and push relay requests.
    install(ContentNegotiation) { json(jsonCodec()) }
    install(StatusPages) {
        // Mapping: argument and bad-request errors give 400, SecurityException gives 401,
        // IllegalStateException gives 409 and anything else gives 500. The body carries the
        // exception message or the status description.
        exception<Throwable> { call, cause ->
            val status = when (cause) {
                is IllegalArgumentException, is BadRequestException -> HttpStatusCode.BadRequest
                is SecurityException -> HttpStatusCode.Unauthorized
                is IllegalStateException -> HttpStatusCode.Conflict
                else -> HttpStatusCode.InternalServerError
            }
            call.respond(status, mapOf("message" to (cause.message ?: status.description)))
        }
    }
    // A bearer token must hold a valid session; without one only the desktop page on this machine
    // is answered.
    intercept(ApplicationCallPipeline.Plugins) {
        // Health and pair must be reachable before a device holds a token, so they skip the check.
        if (call.request.path() in setOf("/api/health", "/api/pair")) return@intercept
        // Any Authorization header counts: without the Bearer prefix, the whole trimmed value is
        // tried as the token.
        val token = call.request.header(HttpHeaders.Authorization)?.removePrefix("Bearer")?.trim()
        if (token != null) {
            // An expired session makes requireSession throw SecurityException, which StatusPages
            // answers with 401.
            call.attributes.put(SessionKey, service.requireSession(token))
        } else if (!InetAddress.getByName(call.request.local.remoteAddress).isLoopbackAddress) {
            // Remote callers without a token get 403 here. Loopback callers fall through with no
            // session attribute.
            call.respond(HttpStatusCode.Forbidden, mapOf("message" to "Pair this device first"))
            // finish stops the pipeline, so no route handler runs after the 403 has been sent.
            finish()
        }
    }

    routing {
        get("/") {
            // The setup page is read from the classpath on every request. A missing resource
            // throws IllegalStateException and so answers 409.
            val page = checkNotNull(javaClass.getResource("/setup.html")) { "Setup page missing" }.readText()
            call.respondText(page, ContentType.Text.Html)
        }
        get("/api/health") { call.respond(HealthResponse()) }
        get("/api/server") { call.respond(service.summary(host, port)) }
        post("/api/server/initialize") {
            val summary = service.initialize(call.receive(), host, port)
            // Initialization can change the library roots, so the scan manager rereads its
            // configuration before the response is sent.
            scans.refreshConfiguration()
            call.respond(summary)
        }
        post("/api/pair") { call.respond(service.pair(call.receive())) }
        post("/api/pairing/rotate") { call.respond(service.rotatePairingKey(host, port)) }
        get("/api/pairing/qr") { call.respond(service.pairingQr(host, port)) }
        get("/api/pairing/qr.svg") {
            // A size that is present but not a number gives 400; an absent size gives 320.
            val size = call.request.queryParameters["size"]?.let { requireNotNull(it.toIntOrNull()) { "size must be a number" } }
            call.respondText(service.pairingQrSvg(host, port, size ?: 320), ContentType.Image.SVG)
        }
        post("/api/push/register") {
            // Loopback calls without a token pass an empty token string here.
            val token = call.attributes.getOrNull(SessionKey)?.token.orEmpty()
            call.respond(service.registerPushToken(token, call.receive()))
        }
        post("/api/categories") {
            val category = service.createCategory(call.receive())
            // A new category can add a root to scan, so the scanner is refreshed here as well.
            scans.refreshConfiguration()
            call.respond(category)
        }
        post("/api/categories/metadata-policy") { call.respond(service.updateMetadataPolicy(call.receive())) }
        post("/api/library/scan") {
            val request = call.receive<ScanLibrariesRequest>()
            // The manual scan runs on the IO dispatcher, and the response waits until scanNow
            // returns.
            call.respond(withContext(Dispatchers.IO) { scans.scanNow(request) })
        }
        get("/api/library/scan/status") { call.respond(scans.status()) }
        get("/api/library/items") {
            // categoryId is required, while relativePath may be absent.
            call.respond(service.listLibraryItems(call.query("categoryId"), call.request.queryParameters["relativePath"]))
        }
        get("/api/metadata/preview") {
            // The preview reads files and may query a metadata client, so it runs on the IO
            // dispatcher.
            call.respond(withContext(Dispatchers.IO) { service.previewMetadata(call.query("categoryId"), call.query("relativePath")) })
        }
        post("/api/metadata/apply") { call.respond(service.applyMetadata(call.receive())) }
        post("/api/uploads/plan") { call.respond(service.planUpload(call.receive())) }
        post("/api/uploads/file") {
            val resolvedPath = call.query("resolvedPath")
            val fileName = call.query("fileName")
            val relativePath = call.request.queryParameters["relativePath"]
            val response = withContext(Dispatchers.IO) {
                // The request body stream is closed whether uploadFile returns or throws;
                // relativePath is optional.
                call.receiveStream().use { service.uploadFile(resolvedPath, fileName, it, relativePath) }
            }
            call.respond(response)
        }
        get("/api/magnet-imports") { call.respond(magnets.list()) }
        post("/api/magnet-imports") {
            // The session, which is null for loopback calls without a token, is passed along with
            // the job request.
            call.respond(magnets.enqueue(call.receive(), call.attributes.getOrNull(SessionKey)))
        }
        post("/api/magnet-imports/cancel") { call.respond(magnets.cancel(call.receive<MagnetImportActionRequest>().jobId)) }
        post("/api/magnet-imports/retry") { call.respond(magnets.retry(call.receive<MagnetImportActionRequest>().jobId)) }
        get("/api/playback") {
            call.respond(playback.resolvePlayback(call.query("categoryId"), call.query("relativePath"), host, port))
        }
        get("/api/playback/stream") {
            // source is optional; a transcoded playback source URL sets it to transcoded.
            val asset = playback.resolveStreamAsset(call.query("categoryId"), call.query("relativePath"), call.request.queryParameters["source"])
            val length = Files.size(asset.file)
            val rangeHeader = call.request.header(HttpHeaders.Range)
            // Without a Range header the whole file is one range. For an empty file this is 0..-1,
            // a zero-byte body.
            val range = if (rangeHeader == null) ByteRange(0, length - 1) else parseByteRange(rangeHeader, length)
            call.response.header(HttpHeaders.AcceptRanges, "bytes")
            if (range == null) {
                call.response.header(HttpHeaders.ContentRange, "bytes */$length")
                call.respond(HttpStatusCode.RequestedRangeNotSatisfiable, mapOf("message" to "Range not satisfiable"))
                return@get
            }
            if (rangeHeader != null) {
                call.response.header(HttpHeaders.ContentRange, "bytes ${range.start}-${range.endInclusive}/$length")
            }
            // Only a request that sent Range gets 206. For example, bytes=100-199 on a 1000-byte
            // file gives Content-Range bytes 100-199/1000.
            val status = if (rangeHeader == null) HttpStatusCode.OK else HttpStatusCode.PartialContent
            // The declared length is the inclusive range size, so start 100 and end 199 give 100.
            // transferTo is asked to copy that many bytes from start into the response stream.
            call.respondOutputStream(ContentType.parse(asset.contentType), status, range.endInclusive - range.start + 1) {
                RandomAccessFile(asset.file.toFile(), "r").use { file ->
                    file.channel.transferTo(range.start, range.endInclusive - range.start + 1, Channels.newChannel(this))
                }
            }
        }
        get("/api/media/analysis") { call.respond(analysis.status()) }
        get("/api/media/transcode") { call.respond(transcode.status()) }
    }
}

/**
 * A missing required parameter throws IllegalArgumentException, which StatusPages turns into 400.
 */
private fun ApplicationCall.query(name: String): String =
    request.queryParameters[name] ?: throw IllegalArgumentException("$name is required")

/**
 * Reads "bytes=a-b", "bytes=a-" and "bytes=-n" against a file of the given length; null when the
 * range cannot be served.
 */
internal fun parseByteRange(header: String, length: Long): ByteRange? {
    val spec = header.trim()
    // Headers with other units, and multi-range headers containing a comma, are refused.
    if (!spec.startsWith("bytes=") || ',' in spec) return null
    // Splitting on the first dash gives the start text and end text; a spec with no dash is
    // refused.
    val (first, last) = spec.removePrefix("bytes=").split('-', limit = 2).map(String::trim).takeIf { it.size == 2 } ?: return null
    // Suffix form: bytes=-500 on a 1000-byte file gives 500..999, and a suffix longer than the
    // file starts at 0. A zero or non-numeric suffix is refused.
    val range = if (first.isEmpty()) {
        last.toLongOrNull()?.takeIf { it > 0 }?.let { suffix -> ByteRange((length - suffix).coerceAtLeast(0), length - 1) }
    } else {
        val start = first.toLongOrNull() ?: return null
        // An open end runs to the last byte, and an end past the file is clipped, so
        // bytes=900-5000 on 1000 bytes gives 900..999.
        val end = if (last.isEmpty()) length - 1 else last.toLongOrNull()?.coerceAtMost(length - 1) ?: return null
        ByteRange(start, end)
    }
    // The start must lie inside the file and not pass the end. bytes=1000- on 1000 bytes and
    // bytes=5-3 both yield null, as does any range on an empty file.
    return range?.takeIf { it.start in 0 until length && it.start <= it.endInclusive }
}
