package com.velreria.mediaserver.server

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.io.path.readText
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.SecureRandom
import java.time.Clock
import java.time.Instant
import java.util.Base64
import java.util.Locale

private const val defaultServerFolderName = "Castara"
private const val musicBrainzUserAgent = "Castara/0.1 (metadata preview)"
private const val tmdbUserAgent = "Castara/0.1 (metadata preview)"
private const val tvdbUserAgent = "Castara/0.1 (metadata preview)"

internal inline fun <T> HttpURLConnection.readJsonPayload(
    errorPrefix: String,
    transform: (JsonElement) -> T,
): T {
    val statusCode = responseCode
    // The body is drained even on failure, through errorStream, before throwing; errorStream may
    // be null, which orEmpty turns into "".
    val stream = if (statusCode in 200..299) inputStream else errorStream
    val responseBody = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
    if (statusCode !in 200..299) {
        throw IllegalStateException("$errorPrefix ($statusCode)")
    }
    // Parsing happens only for 2xx responses; a 2xx with an empty body still reaches the parser
    // and fails there.
    return transform(jsonCodec().parseToJsonElement(responseBody))
}

fun defaultStateDirectory(): Path {
    return Paths.get(System.getProperty("user.home"), ".media-server")
}

fun nowUtcString(): String = Instant.now().toString()

fun generatePairingKey(random: SecureRandom = SecureRandom()): String {
    val bytes = ByteArray(32)
    random.nextBytes(bytes)
    // 32 random bytes give a 64-character uppercase hex key; masking with 0xff keeps negative
    // bytes from printing as sign-extended values.
    return bytes.joinToString(separator = "") { "%02X".format(it.toInt() and 0xff) }
}

internal fun generateSessionToken(random: SecureRandom): String {
    val bytes = ByteArray(32)
    random.nextBytes(bytes)
    // URL-safe Base64 without padding turns 32 bytes into 43 characters that need no escaping in
    // headers or query strings.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

internal fun buildPairingQrPayload(
    host: String,
    port: Int,
    pairing: PairingSettings,
    relayMode: RelayMode,
    relayEndpoint: String?,
): String {
    val encodedHost = urlEncode(host)
    val encodedServerName = urlEncode(pairing.serverName)
    val encodedRelayEndpoint = relayEndpoint?.let(::urlEncode)
    return buildString {
        append("mediaserver://pair")
        append("?host=").append(encodedHost)
        append("&port=").append(port)
        // The key is hex only, so it goes in without encoding, unlike host, name and relay
        // endpoint.
        append("&key=").append(pairing.pairingKey)
        append("&password=").append(if (pairing.requiresPassword) "1" else "0")
        append("&relay=").append(relayMode.qrValue())
        append("&name=").append(encodedServerName)
        // The relayEndpoint parameter is left out entirely when null rather than sent empty.
        if (encodedRelayEndpoint != null) {
            append("&relayEndpoint=").append(encodedRelayEndpoint)
        }
    }
}

private fun RelayMode.qrValue(): String = when (this) {
    RelayMode.DIRECT_ONLY -> "direct"
    RelayMode.AUTO -> "auto"
    RelayMode.RELAY_PREFERRED -> "relay"
}

internal fun createDirectoryIfMissing(path: Path): List<String> {
    if (Files.isDirectory(path)) {
        return emptyList()
    }

    val created = mutableListOf<String>()
    val missingSegments = mutableListOf<Path>()
    var current = path
    // Walks upward recording each absent ancestor until one exists or the root is reached, so the
    // list holds only directories this call creates.
    while (!Files.exists(current)) {
        missingSegments += current
        current = current.parent ?: break
    }

    Files.createDirectories(path)
    // Reversed so the result lists outermost directory first, e.g. "/a/b" then "/a/b/c".
    missingSegments.asReversed().forEach { created += it.toString() }
    return created
}

internal fun countLibraryItems(rootPath: String): Int {
    val path = Paths.get(rootPath)
    if (!Files.isDirectory(path)) return 0
    Files.list(path).use { children ->
        return children.filter { it.isBrowsableLibraryEntry() }.count().toInt()
    }
}

internal fun Path.toLibraryItemSummary(rootPath: Path): LibraryItemSummary {
    val isFolder = Files.isDirectory(this)
    val relativePath = rootPath.relativize(this)
        .toString()
        .replace('\\', '/')
    return LibraryItemSummary(
        id = relativePath.replace('/', '-').ifBlank { fileName.toString() },
        name = fileName.toString(),
        relativePath = relativePath,
        isFolder = isFolder,
        childCount = if (isFolder) countImmediateChildren(this) else 0,
        fileCount = if (isFolder) countContainedFiles(this) else 1,
        modifiedAt = Files.getLastModifiedTime(this).toInstant().toString(),
    )
}

private fun countImmediateChildren(path: Path): Int {
    if (!Files.isDirectory(path)) return 0
    Files.list(path).use { children ->
        return children.filter { it.isBrowsableLibraryEntry() }.count().toInt()
    }
}

private fun countContainedFiles(path: Path): Int {
    if (!Files.isDirectory(path)) return 0
    Files.walk(path).use { paths ->
        return paths
            .filter { Files.isRegularFile(it) && !it.isDerivedLibraryArtifact() }
            .count()
            .toInt()
    }
}

internal fun Path.isBrowsableLibraryEntry(): Boolean {
    return Files.isDirectory(this) || (Files.isRegularFile(this) && !isDerivedLibraryArtifact())
}

internal fun Path.isDerivedLibraryArtifact(): Boolean {
    // Directories and paths that no longer exist are never treated as artifacts, so a deleted
    // sidecar stops being filtered.
    if (Files.isDirectory(this) || !Files.exists(this)) return false

    val name = fileName.toString()
    val normalizedName = name.lowercase(Locale.US)
    return normalizedName == "metadata.json" ||
        normalizedName == "movie.nfo" ||
        normalizedName == "tvshow.nfo" ||
        normalizedName == "album.nfo" ||
        normalizedName.endsWith(".castara.analysis.json") ||
        normalizedName.endsWith(".nfo") ||
        (
            // A .json file counts as a sidecar when a media file with the same base name sits next to it
            normalizedName.endsWith(".json") &&
                parent?.let { parentDirectory ->
                    val baseName = normalizedName.removeSuffix(".json")
                    // Listing the parent on every .json check costs one directory scan per
                    // candidate file; the sibling test skips .json and .nfo files so two sidecars
                    // never vouch for each other.
                    Files.list(parentDirectory).use { children ->
                        children.anyMatch { sibling ->
                            sibling != this &&
                                Files.isRegularFile(sibling) &&
                                !sibling.fileName.toString().lowercase(Locale.US).endsWith(".json") &&
                                !sibling.fileName.toString().lowercase(Locale.US).endsWith(".nfo") &&
                                sibling.fileName.toString().substringBeforeLast('.').lowercase(Locale.US) == baseName
                        }
                    }
                } == true
            )
}

internal fun Path.toRelativeLibraryPath(rootPath: Path): String {
    return rootPath.relativize(this).toString().replace('\\', '/')
}

internal fun localMetadataCandidates(targetPath: Path): List<Path> {
    // For a directory, its own metadata files are looked up inside it; for a file, in its
    // containing folder.
    val parent = if (Files.isDirectory(targetPath)) targetPath else targetPath.parent
    // For a directory, "Season.1" gives base name "Season", so directory-level names also lose
    // their last dot segment.
    val baseName = targetPath.fileName.toString().substringBeforeLast('.')
    val candidates = mutableListOf<Path>()
    if (!Files.isDirectory(targetPath)) {
        candidates += targetPath.resolveSibling("$baseName.nfo")
        candidates += targetPath.resolveSibling("$baseName.json")
    }
    parent?.let {
        candidates += it.resolve("metadata.json")
        candidates += it.resolve("movie.nfo")
        candidates += it.resolve("tvshow.nfo")
        candidates += it.resolve("album.nfo")
        candidates += it.resolve("$baseName.nfo")
        candidates += it.resolve("$baseName.json")
    }
    // Sibling and parent lookups overlap for files, so distinct keeps the first, file-specific
    // order.
    return candidates.distinct()
}

internal fun localMetadataApplyTarget(targetPath: Path): Path {
    if (Files.isDirectory(targetPath)) {
        return targetPath.resolve("metadata.json")
    }
    val baseName = targetPath.fileName.toString().substringBeforeLast('.')
    return targetPath.resolveSibling("$baseName.json")
}

internal fun normalizeRelativePath(relativePath: String?): String? {
    return relativePath
        ?.trim()
        ?.replace('\\', '/')
        ?.removePrefix("/")
        ?.takeIf { it.isNotBlank() }
}

internal fun safeRelativeDirectoryPath(relativePath: String?): String? {
    val normalized = normalizeRelativePath(relativePath) ?: return null
    // Blank segments from "a//b" are dropped; each remaining segment is sanitized, and "." or ".."
    // raise instead of passing through.
    return normalized
        .split('/')
        .filter { it.isNotBlank() }
        .map(::safePathSegment)
        .takeIf { it.isNotEmpty() }
        ?.joinToString("/")
        ?: throw IllegalArgumentException("Relative path is invalid")
}

internal fun resolveRelativePath(rootPath: Path, relativePath: String): Path {
    val resolved = rootPath.resolve(relativePath).normalize()
    // normalize() collapses ".." segments before the prefix check, so "a/../../x" resolves outside
    // rootPath and is rejected; startsWith compares whole path elements, not string prefixes.
    if (!resolved.startsWith(rootPath)) {
        throw IllegalArgumentException("Library path is invalid")
    }
    return resolved
}

internal fun parseJsonMetadata(
    category: LibraryCategory,
    relativePath: String,
    metadataFile: Path,
): MetadataPreviewResponse {
    val json = jsonCodec().parseToJsonElement(metadataFile.readText()).jsonObject
    // Non-primitive values such as arrays or objects are kept as their JSON text.
    val fields = json.entries.associate { (key, value) -> key to value.asMetadataValue() }
    return MetadataPreviewResponse(
        categoryId = category.id,
        relativePath = relativePath,
        provider = MetadataProvider.LOCAL_FILES,
        matchFound = true,
        title = fields["title"] ?: fields["name"],
        summary = fields["summary"] ?: fields["description"] ?: fields["plot"],
        fields = fields,
        message = "Loaded from ${metadataFile.fileName}",
    )
}

internal fun metadataJsonPayload(request: ApplyMetadataRequest): String {
    val orderedFields = linkedMapOf<String, String>()
    // title and summary always come first in the output; the same keys in fields are ignored
    // case-insensitively so they cannot override or duplicate them.
    request.title?.trim()?.takeIf { it.isNotBlank() }?.let { orderedFields["title"] = it }
    request.summary?.trim()?.takeIf { it.isNotBlank() }?.let { orderedFields["summary"] = it }
    request.fields.forEach { (key, value) ->
        val normalizedKey = key.trim()
        val normalizedValue = value.trim()
        if (
            normalizedKey.isNotBlank() &&
            normalizedValue.isNotBlank() &&
            !normalizedKey.equals("title", ignoreCase = true) &&
            !normalizedKey.equals("summary", ignoreCase = true)
        ) {
            orderedFields[normalizedKey] = normalizedValue
        }
    }
    // An empty payload is rejected so applying metadata never writes an empty object.
    if (orderedFields.isEmpty()) {
        throw IllegalArgumentException("At least one metadata field is required")
    }
    return jsonCodec().encodeToString(orderedFields)
}

internal fun parseTextMetadata(
    category: LibraryCategory,
    relativePath: String,
    metadataFile: Path,
): MetadataPreviewResponse {
    val fields = metadataFile.readText()
        .lineSequence()
        .map { it.trim() }
        .filter { ':' in it }
        .map {
            val parts = it.split(':', limit = 2)
            parts[0].trim().lowercase(Locale.US) to parts[1].trim()
        }
        .filter { it.first.isNotBlank() && it.second.isNotBlank() }
        .toMap()

    return MetadataPreviewResponse(
        categoryId = category.id,
        relativePath = relativePath,
        provider = MetadataProvider.LOCAL_FILES,
        matchFound = fields.isNotEmpty(),
        title = fields["title"] ?: fields["name"],
        summary = fields["summary"] ?: fields["description"] ?: fields["plot"],
        fields = fields,
        message = if (fields.isEmpty()) "No structured metadata found in ${metadataFile.fileName}" else "Loaded from ${metadataFile.fileName}",
    )
}

private fun kotlinx.serialization.json.JsonElement.asMetadataValue(): String {
    return (this as? kotlinx.serialization.json.JsonPrimitive)?.content ?: toString()
}

internal fun kotlinx.serialization.json.JsonPrimitive.nonBlankContentOrNull(): String? {
    val value = content
    return value.takeIf { it.isNotBlank() }
}

internal fun safePathSegment(value: String): String {
    return value
        .replace(Regex("[\\\\/:*?\"<>|]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .takeIf { it.isNotBlank() && it != "." && it != ".." }
        ?: throw IllegalArgumentException("Folder name is invalid")
}

internal fun safeFileSegment(value: String): String {
    return value
        .replace(Regex("[\\\\/:*?\"<>|]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .takeIf { it.isNotBlank() && it != "." && it != ".." }
        ?: throw IllegalArgumentException("File name is invalid")
}

internal fun slug(value: String): String {
    return value
        .trim()
        .lowercase(Locale.US)
        .replace("&", "and")
        .replace(Regex("[^a-z0-9]+"), "-")
        .trim('-')
}

internal fun urlEncode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)

internal fun List<SessionRecord>.filterNotExpired(clock: Clock): List<SessionRecord> {
    val now = Instant.now(clock)
    // Records with an unparseable expiry are treated as expired rather than kept.
    return filter { runCatching { Instant.parse(it.expiresAt).isAfter(now) }.getOrDefault(false) }
}

internal fun buildQrSvg(payload: String, size: Int): String {
    // ZXing pads the matrix up to the requested size, so the viewBox follows matrix width and
    // height, not the module count.
    val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size)
    val moduleSize = 1
    return buildString {
        append("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 ${matrix.width} ${matrix.height}\" shape-rendering=\"crispEdges\">")
        append("<rect width=\"100%\" height=\"100%\" fill=\"#FFFFFF\"/>")
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                if (matrix[x, y]) {
                    append("<rect x=\"$x\" y=\"$y\" width=\"$moduleSize\" height=\"$moduleSize\" fill=\"#111A21\"/>")
                }
            }
        }
        append("</svg>")
    }
}
