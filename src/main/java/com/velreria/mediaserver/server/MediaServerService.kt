/*
 * Coordinates a media server's stored state with its library folders, metadata sidecars, uploads,
 * device pairing and sessions, and holds the path, text and encoding helpers those flows share.
 * Reads come from store.load, and every state change goes through store.update, whose lambda maps
 * the current state to the next one that the caller then reads back. Library calls resolve
 * client-supplied relative paths under a category root and reject any path that leaves it.
 * Metadata previews come from local .json or .nfo sidecars or from the TMDB, TVDB and MusicBrainz
 * clients, and a scan can write fetched results back as sidecars. Pairing checks an access key and
 * an optional password, then stores an expiring random session token that later calls must
 * present.
 */
package com.velreria.mediaserver.server

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.io.path.readText
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64

/**
 * Clock and SecureRandom are constructor parameters, so every timestamp, session expiry, pairing
 * key and token comes from them and can be replaced together. The three metadata clients default
 * to HTTP implementations and are used only by previews, scan refreshes and the configured flags
 * in the provider status list.
 */
class MediaServerService(
    private val store: ServerStateStore,
    private val clock: Clock = Clock.systemUTC(),
    private val random: SecureRandom = SecureRandom(),
    private val musicBrainzClient: MusicBrainzClient = HttpMusicBrainzClient(),
    private val tmdbClient: TmdbClient = HttpTmdbClient(),
    private val tvdbClient: TvdbClient = HttpTvdbClient(),
) {
    /**
     * Host and port are not stored; they only feed the pairing QR payload built into the summary.
     */
    fun summary(host: String, port: Int): ServerSummary = buildSummary(store.load(), host, port)

    /**
     * Creates the chosen root, a fixed server folder inside it and the three base library folders,
     * then writes setup and pairing settings in a single store update. Calling it again points the
     * base categories at the new server folder but keeps their stored flags, and custom categories
     * are carried over unchanged.
     */
    fun initialize(request: InitializeServerRequest, host: String, port: Int): ServerSummary {
        require(request.destinationPath.isNotBlank()) { "Destination path is required" }
        // The destination is trimmed, made absolute and normalized so the serverFolder saved below
        // is canonical; uploadFile relies on this when it checks that targets start with the
        // server folder.
        val selectedRoot = Paths.get(request.destinationPath.trim()).toAbsolutePath().normalize()
        Files.createDirectories(selectedRoot)
        val serverFolder = selectedRoot.resolve(defaultServerFolderName)
        Files.createDirectories(serverFolder)
        // These folder names must match the paths reconcileBaseCategories resolves, or the base
        // categories would point at folders that were never created.
        listOf("Movies", "TV Shows", "Music").forEach { name ->
            Files.createDirectories(serverFolder.resolve(name))
        }
        // A missing, blank or whitespace-only password means no password, which turns
        // requiresPassword off. Only the hash and salt returned by PasswordProtector.hash go into
        // state.
        val hashedPassword = request.password?.trim()?.takeIf { it.isNotBlank() }?.let(PasswordProtector::hash)

        val next = store.update { current ->
            val setup = SetupState(
                selectedRoot = selectedRoot.toString(),
                serverFolder = serverFolder.toString(),
                initializedAt = Instant.now(clock).toString(),
                relayMode = request.relayMode,
                relayEndpoint = request.relayEndpoint?.trim()?.takeIf { it.isNotBlank() },
            )
            // Copying the current pairing keeps the existing pairing key and rotation time; only
            // the name and password settings change, and a blank name falls back to the default
            // server name.
            val pairing = current.pairing.copy(
                serverName = request.serverName.trim().ifBlank { "Castara" },
                requiresPassword = hashedPassword != null,
                passwordHash = hashedPassword?.hash,
                passwordSalt = hashedPassword?.salt,
            )
            current.copy(
                setup = setup,
                pairing = pairing,
                categories = reconcileBaseCategories(current.categories, serverFolder, request.metadataLookupDefaults),
            )
        }
        return buildSummary(next, host, port)
    }

    /**
     * Upserts a category keyed by the slug of its trimmed name. An existing match only gets its
     * pin and metadata settings overwritten, keeping its name, type and folder; a new one gets a
     * folder under the server folder named from the sanitized name. Example: 'Kids & Family' slugs
     * to 'kids-and-family' and creates the folder 'Kids & Family'.
     */
    fun createCategory(request: CreateCategoryRequest): LibraryCategory {
        val trimmedName = request.name.trim()
        require(trimmedName.isNotBlank()) { "Category name is required" }
        val categoryId = trimmedName.slug()
        val next = store.update { current ->
            val setup = current.setup ?: throw IllegalStateException("Server setup has not been initialized")
            val existing = current.categories.find { it.id == categoryId }
            if (existing != null) {
                current.copy(
                    categories = current.categories.map { category ->
                        if (category.id == categoryId) {
                            // pinned and metadataLookup always come from the request, while
                            // provider and refresh-on-scan keep their current values when the
                            // request leaves them null.
                            category.copy(
                                pinned = request.pinned,
                                metadataLookup = request.metadataLookup,
                                metadataProvider = request.metadataProvider ?: category.metadataProvider,
                                metadataRefreshOnScan = request.metadataRefreshOnScan ?: category.metadataRefreshOnScan,
                            )
                        } else {
                            category
                        }
                    },
                )
            } else {
                // safePathSegment throws IllegalArgumentException for names that sanitize to
                // blank, '.' or '..', so the new folder is always a direct child of the server
                // folder.
                val path = Paths.get(setup.serverFolder).resolve(trimmedName.safePathSegment())
                Files.createDirectories(path)
                // A new category takes its default provider from its type and, when the request
                // leaves refresh-on-scan null, refreshes on scan exactly when metadata lookup is
                // on.
                current.copy(
                    categories = current.categories + LibraryCategory(
                        id = categoryId,
                        name = trimmedName,
                        type = request.type,
                        pinned = request.pinned,
                        hasMedia = false,
                        metadataLookup = request.metadataLookup,
                        metadataProvider = request.metadataProvider ?: defaultMetadataProvider(request.type),
                        metadataRefreshOnScan = request.metadataRefreshOnScan ?: request.metadataLookup,
                        rootPath = path.toString(),
                        itemCount = 0,
                    ),
                )
            }
        }
        // first cannot fail here, since both branches of the update leave a category with this id
        // in the returned state.
        return next.categories.first { it.id == categoryId }
    }

    /**
     * Unlike createCategory, all three metadata settings are replaced outright, including the
     * provider, so the caller has to send the complete policy.
     */
    fun updateMetadataPolicy(request: UpdateMetadataPolicyRequest): LibraryCategory {
        val categoryId = request.categoryId.trim()
        require(categoryId.isNotBlank()) { "Category id is required" }
        val next = store.update { current ->
            require(current.setup != null) { "Server setup has not been initialized" }
            // found is set inside the map lambda; List.map runs eagerly, so its value is final by
            // the time require checks it.
            var found = false
            val nextCategories = current.categories.map { category ->
                if (category.id != categoryId) {
                    category
                } else {
                    found = true
                    category.copy(
                        metadataLookup = request.metadataLookup,
                        metadataProvider = request.metadataProvider,
                        metadataRefreshOnScan = request.metadataRefreshOnScan,
                    )
                }
            }
            // The not-found check runs inside the update lambda after the map, so an unknown id
            // surfaces from store.update as IllegalArgumentException.
            require(found) { "Category not found" }
            current.copy(categories = nextCategories)
        }
        return next.categories.first { it.id == categoryId }
    }

    /**
     * Runs in three stages: metadata refresh for each category, counting the browsable top-level
     * entries of each root, then a single store update with the counts and the scan record. Counts
     * are computed from the state loaded at the start and merged back by id, so a category added
     * in the meantime keeps its values and one removed in the meantime is not re-added, while a
     * scanned category is replaced wholesale by its snapshot copy with the new counts.
     */
    fun scanLibraries(request: ScanLibrariesRequest): ScanResult {
        val state = store.load()
        // Refresh runs before counting; sidecars it writes beside top-level files are recognised
        // by isDerivedLibraryArtifact and left out of the counts.
        state.categories.forEach { category ->
            refreshMetadataForCategory(category, request.force)
        }
        val scannedCategories = state.categories.map { category ->
            val path = category.rootPath
            // itemCount covers only immediate children, so a root holding one folder with 50
            // episodes reports 1; a null root path or a missing folder counts as 0.
            val itemCount = path?.let(::countLibraryItems) ?: 0
            category.copy(itemCount = itemCount, hasMedia = itemCount > 0)
        }
        val scanResult = ScanResult(
            scannedAt = Instant.now(clock).toString(),
            categories = scannedCategories.map { category ->
                ScanCategoryResult(
                    categoryId = category.id,
                    name = category.name,
                    rootPath = category.rootPath,
                    itemCount = category.itemCount,
                    hasMedia = category.hasMedia,
                )
            },
            totalItems = scannedCategories.sumOf { it.itemCount },
        )
        val scannedById = scannedCategories.associateBy { it.id }
        val next = store.update { current ->
            current.copy(
                categories = current.categories.map { scannedById[it.id] ?: it },
                lastScan = scanResult,
            )
        }
        // lastScan was just set to scanResult in the update, so this check only narrows the
        // nullable type.
        return checkNotNull(next.lastScan) { "Scan result missing" }
    }

    /**
     * Lists one directory level of a category: folders first, then files, each group ordered by
     * lowercased name. A null or blank relativePath lists the root; anything else is resolved
     * under the root and must be an existing directory. A root missing on disk yields an empty
     * list rather than an error.
     */
    fun listLibraryItems(categoryId: String, relativePath: String? = null): LibraryItemsResponse {
        val state = store.load()
        val category = state.categories.find { it.id == categoryId }
            ?: throw IllegalArgumentException("Category not found")
        val rootPath = category.rootPath
            ?: throw IllegalStateException("Category root is not configured")
        val root = Paths.get(rootPath).toAbsolutePath().normalize()
        if (!root.isDirectory()) return LibraryItemsResponse(category.id, emptyList())

        val normalizedRelativePath = relativePath.normalizeRelativePath()
        val current = when {
            normalizedRelativePath == null -> root
            else -> root.resolveRelativePath(normalizedRelativePath).also { target ->
                require(target.exists()) { "Library path not found" }
                require(target.isDirectory()) { "Library path is not a directory" }
            }
        }

        // compareBy sorts false before true, so the !isDirectory key puts folders ahead of files;
        // for example ['b.mkv', 'A' (folder), 'a.mkv'] becomes ['A', 'a.mkv', 'b.mkv']. Each
        // summary's relative path is taken from the category root, not from the listed directory,
        // and use closes the directory stream.
        val items = Files.list(current).use { children ->
            children.toList()
                .filter { it.isBrowsableLibraryEntry() }
                .sortedWith(compareBy<Path>({ !it.isDirectory() }, { it.fileName.toString().lowercase(Locale.US) }))
                .map { it.toLibraryItemSummary(root) }
        }
        return LibraryItemsResponse(category.id, items)
    }

    /**
     * Validates a category-relative path in the same way previewMetadata and applyMetadata do, and
     * returns the category, root, normalized path and absolute target. Unlike listLibraryItems,
     * the root must exist and an empty path is rejected; the target must be a directory or a
     * regular file.
     */
    fun resolveLibraryTarget(categoryId: String, relativePath: String): ResolvedLibraryTarget {
        val state = store.load()
        val category = state.categories.find { it.id == categoryId.trim() }
            ?: throw IllegalArgumentException("Category not found")
        val rootPath = category.rootPath ?: throw IllegalStateException("Category root is not configured")
        val root = Paths.get(rootPath).toAbsolutePath().normalize()
        require(root.isDirectory()) { "Category root is not available" }
        // normalizeRelativePath returns null for blank input, so requireNotNull is what reports a
        // missing path here.
        val normalizedRelativePath = requireNotNull(relativePath.normalizeRelativePath()) {
            "relativePath is required"
        }
        require(normalizedRelativePath.isNotBlank()) { "relativePath is required" }
        val target = root.resolveRelativePath(normalizedRelativePath)
        require(target.exists()) { "Library item not found" }
        require(target.isDirectory() || target.isRegularFile()) { "Library item is not available" }
        return ResolvedLibraryTarget(
            category = category,
            rootPath = root,
            relativePath = normalizedRelativePath,
            targetPath = target,
        )
    }

    /**
     * Passes preferLocalMetadata = true, so an existing sidecar next to the target wins over any
     * remote provider; the category's provider is queried only when no sidecar exists.
     */
    fun previewMetadata(categoryId: String, relativePath: String): MetadataPreviewResponse {
        val state = store.load()
        val category = state.categories.find { it.id == categoryId.trim() }
            ?: throw IllegalArgumentException("Category not found")
        val rootPath = category.rootPath ?: throw IllegalStateException("Category root is not configured")
        val root = Paths.get(rootPath).toAbsolutePath().normalize()
        require(root.isDirectory()) { "Category root is not available" }
        val normalizedRelativePath = requireNotNull(relativePath.normalizeRelativePath()) {
            "relativePath is required"
        }
        require(normalizedRelativePath.isNotBlank()) { "relativePath is required" }
        val target = root.resolveRelativePath(normalizedRelativePath)
        require(target.exists()) { "Metadata target not found" }
        return fetchMetadataPreview(category, normalizedRelativePath, target, preferLocalMetadata = true)
    }

    /**
     * Writes the request as a JSON sidecar, which is metadata.json inside a directory or
     * <basename>.json beside a file, replacing any earlier content. It then parses the written
     * file, so the response shows exactly what was saved.
     */
    fun applyMetadata(request: ApplyMetadataRequest): MetadataPreviewResponse {
        val state = store.load()
        val category = state.categories.find { it.id == request.categoryId.trim() }
            ?: throw IllegalArgumentException("Category not found")
        val rootPath = category.rootPath ?: throw IllegalStateException("Category root is not configured")
        val root = Paths.get(rootPath).toAbsolutePath().normalize()
        require(root.isDirectory()) { "Category root is not available" }
        val normalizedRelativePath = requireNotNull(request.relativePath.normalizeRelativePath()) {
            "relativePath is required"
        }
        require(normalizedRelativePath.isNotBlank()) { "relativePath is required" }
        val target = root.resolveRelativePath(normalizedRelativePath)
        require(target.exists()) { "Metadata target not found" }

        val metadataTarget = target.localMetadataApplyTarget()
        Files.createDirectories(metadataTarget.parent)
        // metadataJsonPayload is evaluated as an argument before the file is opened, so a request
        // with no non-blank field throws without truncating an existing sidecar.
        Files.writeString(
            metadataTarget,
            request.metadataJsonPayload(),
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE,
        )

        return parseJsonMetadata(category, normalizedRelativePath, metadataTarget).copy(
            message = "Saved to ${metadataTarget.fileName}",
        )
    }

    /**
     * Resolves or creates the category, then picks and if needed creates the destination folder
     * for an upload batch and marks the category as having media. No files are written here;
     * resolvedPath is the kind of path uploadFile accepts as its target directory.
     */
    fun planUpload(request: UploadPlanRequest): UploadPlanResponse {
        require(request.primaryFolder.isNotBlank()) { "Folder name is required" }
        require(request.fileNames.isNotEmpty()) { "At least one file is required" }
        // response is assigned inside the update lambda because the lambda's own result has to be
        // the next state; lateinit lets the value leave the lambda, and reading it throws if it
        // was never assigned.
        lateinit var response: UploadPlanResponse
        store.update { current ->
            val setup = current.setup ?: throw IllegalStateException("Server setup has not been initialized")
            val resolution = resolveCategory(current, setup, request)
            val category = resolution.category
            val rootPath = category.rootPath ?: throw IllegalArgumentException("Category root is not configured")
            val root = Paths.get(rootPath)
            Files.createDirectories(root)

            // Collects every directory this call actually created, outermost first; it stays empty
            // when the folder already existed.
            val createdDirectories = mutableListOf<String>()
            val primaryFolder = request.primaryFolder.safePathSegment()
            // EXISTING_FOLDER requires the folder to exist already; NEW_FOLDER and NEW_SUBFOLDER
            // create it when missing and do not fail when it is already there. For NEW_SUBFOLDER
            // with parent 'Show' and folder 'Season 1', the result is <root>/Show/Season 1, and
            // the parent has to exist.
            val resolvedPath = when (request.folderMode) {
                FolderMode.EXISTING_FOLDER -> {
                    val path = root.resolve(primaryFolder)
                    require(path.isDirectory()) { "Existing folder not found" }
                    path
                }
                FolderMode.NEW_FOLDER -> {
                    root.resolve(primaryFolder).let { path ->
                        createdDirectories += createDirectoryIfMissing(path)
                        path
                    }
                }
                FolderMode.NEW_SUBFOLDER -> {
                    val parent = request.parentFolder?.trim().orEmpty()
                    require(parent.isNotBlank()) { "Parent folder is required" }
                    val parentPath = root.resolve(parent.safePathSegment())
                    require(parentPath.isDirectory()) { "Parent folder not found" }
                    parentPath.resolve(primaryFolder).let { path ->
                        createdDirectories += createDirectoryIfMissing(path)
                        path
                    }
                }
            }

            // Pinning can only be switched on here: a category that is already pinned stays pinned
            // even when the request asks for false.
            val pinToMenu = category.pinned || request.pinToMenu
            val metadataLookup = request.metadataLookup
            val metadataProvider = request.metadataProvider ?: category.metadataProvider
            // itemCount goes up by one whenever at least one directory was created, including a
            // nested subfolder, so it is an estimate until the next scan recounts the root.
            val nextCategory = category.copy(
                pinned = pinToMenu,
                metadataLookup = metadataLookup,
                metadataProvider = metadataProvider,
                metadataRefreshOnScan = request.metadataRefreshOnScan ?: category.metadataRefreshOnScan,
                hasMedia = true,
                itemCount = category.itemCount + if (createdDirectories.isEmpty()) 0 else 1,
            )
            response = UploadPlanResponse(
                categoryId = nextCategory.id,
                resolvedPath = resolvedPath.toString(),
                createdDirectories = createdDirectories,
                plannedFiles = request.fileNames.size,
                metadataLookup = metadataLookup,
                pinned = pinToMenu,
            )
            // resolution.categories already contains a custom category created by resolveCategory,
            // so this map both adds it to state and applies the updated flags.
            current.copy(
                categories = resolution.categories.map { current ->
                    if (current.id == nextCategory.id) nextCategory else current
                },
            )
        }
        return response
    }

    /**
     * Streams one uploaded file into a directory under the server folder, overwriting any file
     * with the same name. relativePath lets a client recreate nested folders: each segment is
     * sanitized and the folders are created before writing. Both the target directory and the
     * final file must still lie inside the server folder after normalization.
     */
    fun uploadFile(resolvedPath: String, fileName: String, inputStream: InputStream, relativePath: String? = null): UploadFileResponse {
        val state = store.load()
        val setup = state.setup ?: throw IllegalStateException("Server setup has not been initialized")
        val serverRoot = Paths.get(setup.serverFolder).toAbsolutePath().normalize()
        val targetDirectory = Paths.get(resolvedPath).toAbsolutePath().normalize()
        // startsWith on normalized absolute paths compares whole path elements, so /srv/media-old
        // is not treated as inside /srv/media.
        require(targetDirectory.startsWith(serverRoot)) { "Target path is invalid" }
        require(targetDirectory.isDirectory()) { "Target directory not found" }

        // safeFileSegment turns separators and reserved characters into spaces, so 'a/b:c.mkv'
        // becomes 'a b c.mkv' and cannot name a file in another directory.
        val fileSegment = fileName.safeFileSegment()
        val nestedDirectory = relativePath.safeRelativeDirectoryPath()
        val finalTargetDirectory = if (nestedDirectory == null) {
            targetDirectory
        } else {
            // The nested folders are created before the file is opened; resolveRelativePath
            // additionally rejects any result that leaves the target directory.
            targetDirectory.resolveRelativePath(nestedDirectory).also(Files::createDirectories)
        }
        // This second prefix check covers the final file path after the nested folders have been
        // joined in.
        val targetFile = finalTargetDirectory.resolve(fileSegment).normalize()
        require(targetFile.startsWith(serverRoot)) { "Target file is invalid" }

        // copyTo returns the number of bytes copied as a Long. use closes only the output stream,
        // so the caller keeps ownership of inputStream.
        val bytesWritten = Files.newOutputStream(
            targetFile,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE,
        ).use { output ->
            inputStream.copyTo(output)
        }
        return UploadFileResponse(
            targetPath = targetFile.toString(),
            fileName = fileSegment,
            bytesWritten = bytesWritten,
        )
    }

    /**
     * Prunes expired and unparseable sessions from stored state on every call, then looks up the
     * token; an expired token therefore fails even while its record is still stored.
     */
    fun requireSession(sessionToken: String): SessionRecord {
        val next = store.update { current ->
            current.copy(sessions = current.sessions.filterNotExpired(clock))
        }
        // The supplied token is trimmed before comparison, so surrounding whitespace still
        // matches.
        return next.sessions.firstOrNull { it.token == sessionToken.trim() }
            ?: throw SecurityException("Session invalid or expired")
    }

    /**
     * Attaches an fcm push target to the caller's live session. The provider defaults to fcm when
     * blank and is lowercased before the check, so ' FCM ' is accepted and stored as 'fcm'.
     */
    fun registerPushToken(sessionToken: String, request: PushTokenRegistrationRequest): PushTokenRegistrationResponse {
        val provider = request.provider.trim().ifBlank { "fcm" }.lowercase(Locale.US)
        require(provider == "fcm") { "Only fcm push tokens are supported" }
        val token = request.token.trim()
        val installationId = request.installationId.trim()
        require(token.isNotBlank()) { "Push token is required" }
        require(installationId.isNotBlank()) { "Installation id is required" }

        val updatedAt = Instant.now(clock).toString()
        // matched is set inside the update lambda. The pruned session list is written even when no
        // session matched, and the SecurityException is raised only after the update.
        var matched = false
        store.update { current ->
            current.copy(
                sessions = current.sessions.filterNotExpired(clock).map { session ->
                    if (session.token != sessionToken.trim()) return@map session
                    matched = true
                    session.copy(
                        pushProvider = provider,
                        pushToken = token,
                        pushInstallationId = installationId,
                        pushUpdatedAt = updatedAt,
                    )
                },
            )
        }
        if (!matched) {
            throw SecurityException("Session invalid or expired")
        }

        // registered is true whenever the token was stored; relayConfigured reports
        // PushRelayClient.defaultIsConfigured() at the time of this call.
        val configured = PushRelayClient.defaultIsConfigured()
        return PushTokenRegistrationResponse(
            registered = true,
            provider = provider,
            relayConfigured = configured,
            message = if (configured) "FCM target registered" else "FCM target registered, but CASTARA_PUSH_RELAY_ENDPOINT is not configured on this server",
        )
    }

    fun currentServerName(): String = store.load().pairing.serverName

    /**
     * Returns each category root that exists as a directory, absolute and normalized, with
     * duplicates removed when two categories share a folder.
     */
    fun libraryRoots(): List<Path> = store.load().categories.mapNotNull { category ->
        category.rootPath
            ?.let { Paths.get(it).toAbsolutePath().normalize() }
            ?.takeIf(Files::isDirectory)
    }.distinct()

    /**
     * Collects push targets from unexpired sessions that have a non-blank fcm provider, token and
     * installation id; a session missing any of these is skipped. Targets are de-duplicated on
     * provider, token and installation id together, so two sessions holding the same pair yield
     * one target. Stored sessions are not pruned by this read.
     */
    fun registeredPushTargets(): List<PushRelayTarget> =
        store.load().sessions.filterNotExpired(clock).mapNotNull { session ->
            val provider = session.pushProvider?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Only fcm entries pass, matched case-insensitively, and the provider is reported
            // lowercased.
            if (!provider.equals("fcm", ignoreCase = true)) return@mapNotNull null
            val token = session.pushToken?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val installationId = session.pushInstallationId?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            PushRelayTarget(
                provider = provider.lowercase(Locale.US),
                token = token,
                installationId = installationId,
                deviceName = session.deviceName,
            )
        }.distinctBy { listOf(it.provider, it.token, it.installationId).joinToString("|") }

    /**
     * Checks the access key, then the password when one is configured, and only on success stores
     * a new session. Every rejection returns accepted = false with a message rather than throwing,
     * and writes no state.
     */
    fun pair(request: PairRequest): PairResponse {
        val state = store.load()
        // Both keys are uppercased and the provided one trimmed, so a key typed in lowercase or
        // with spaces around it still matches.
        val expectedKey = state.pairing.pairingKey.uppercase(Locale.US)
        val providedKey = request.pairingKey.trim().uppercase(Locale.US)

        // Before setup these fall back to AUTO with no endpoint; they are returned on rejections
        // as well as on success.
        val relayMode = state.setup?.relayMode ?: RelayMode.AUTO
        val relayEndpoint = state.setup?.relayEndpoint
        if (providedKey != expectedKey) {
            return PairResponse(
                serverName = state.pairing.serverName,
                accepted = false,
                requiresPassword = state.pairing.requiresPassword,
                rememberAllowed = request.rememberDevice,
                relayMode = relayMode,
                relayEndpoint = relayEndpoint,
                message = "Invalid access key",
            )
        }

        if (state.pairing.requiresPassword) {
            val password = request.password?.trim().orEmpty()
            if (password.isEmpty()) {
                return PairResponse(
                    serverName = state.pairing.serverName,
                    accepted = false,
                    requiresPassword = true,
                    rememberAllowed = request.rememberDevice,
                    relayMode = relayMode,
                    relayEndpoint = relayEndpoint,
                    message = "Password required",
                )
            }
            // initialize sets requiresPassword together with the hash and salt, so these checks
            // fail only for stored state where the two disagree.
            val materialHash = requireNotNull(state.pairing.passwordHash)
            val materialSalt = requireNotNull(state.pairing.passwordSalt)
            val passwordOk = PasswordProtector.verify(password, PasswordMaterial(materialHash, materialSalt))
            if (!passwordOk) {
                return PairResponse(
                    serverName = state.pairing.serverName,
                    accepted = false,
                    requiresPassword = true,
                    rememberAllowed = request.rememberDevice,
                    relayMode = relayMode,
                    relayEndpoint = relayEndpoint,
                    message = "Password invalid",
                )
            }
        }

        val now = Instant.now(clock)
        // Remembered devices get 30 days, others 24 hours; pairing at 10:00 UTC without remember
        // expires at 10:00 UTC the next day.
        val expiry = now.plus(if (request.rememberDevice) Duration.ofDays(30) else Duration.ofHours(24))
        val sessionToken = generateSessionToken(random)
        // Any session with the same deviceName is dropped, so re-pairing a device replaces its old
        // token instead of adding a second one, and expired sessions are pruned in the same write.
        store.update { current ->
            current.copy(
                sessions = current.sessions.filterNotExpired(clock)
                    .filterNot { it.deviceName == request.deviceName } +
                    SessionRecord(
                        token = sessionToken,
                        deviceName = request.deviceName,
                        createdAt = now.toString(),
                        expiresAt = expiry.toString(),
                    ),
            )
        }
        // requiresPassword is false in the success response even when the server has a password,
        // because the password was already verified for this session.
        return PairResponse(
            serverName = state.pairing.serverName,
            accepted = true,
            requiresPassword = false,
            sessionToken = sessionToken,
            rememberAllowed = request.rememberDevice,
            relayMode = relayMode,
            relayEndpoint = relayEndpoint,
            expiresAt = expiry.toString(),
            message = "Connected",
        )
    }

    /**
     * Replaces the pairing key and records the rotation time; existing sessions are left
     * untouched, so only new pairings need the new key.
     */
    fun rotatePairingKey(host: String, port: Int): PairingInfo {
        val next = store.update { current ->
            current.copy(
                pairing = current.pairing.copy(
                    pairingKey = generatePairingKey(random),
                    lastRotatedAt = Instant.now(clock).toString(),
                ),
            )
        }
        return buildPairingInfo(next, host, port)
    }

    fun pairingQr(host: String, port: Int): PairingQrResponse {
        val pairing = buildPairingInfo(store.load(), host, port)
        return PairingQrResponse(
            serverName = pairing.serverName,
            pairingKey = pairing.pairingKey,
            payload = pairing.qrPayload,
            requiresPassword = pairing.requiresPassword,
            relayMode = pairing.relayMode,
            relayEndpoint = pairing.relayEndpoint,
        )
    }

    /**
     * size is passed to the QR writer as the requested width and height; the SVG viewBox uses the
     * dimensions of the matrix it returns.
     */
    fun pairingQrSvg(host: String, port: Int, size: Int = 320): String {
        val payload = pairingQr(host, port).payload
        return payload.buildQrSvg(size)
    }

    private fun buildSummary(state: ServerState, host: String, port: Int): ServerSummary {
        return ServerSummary(
            setup = state.setup,
            pairing = buildPairingInfo(state, host, port),
            categories = state.categories,
            providerStatuses = providerStatuses(),
            lastScan = state.lastScan,
        )
    }

    /**
     * LOCAL_FILES and MUSICBRAINZ are always reported as configured, while TMDB and TVDB follow
     * their clients' configured flags; isMetadataRefreshSupported applies the same rules except
     * that LOCAL_FILES never refreshes.
     */
    private fun providerStatuses(): List<ProviderStatus> {
        return listOf(
            ProviderStatus(
                provider = MetadataProvider.LOCAL_FILES,
                configured = true,
                message = "Reads metadata sidecars directly from your library folders.",
            ),
            ProviderStatus(
                provider = MetadataProvider.TMDB,
                configured = tmdbClient.configured,
                message = if (tmdbClient.configured) {
                    "Ready for movie lookups."
                } else {
                    "Set TMDB_API_KEY or TMDB_BEARER_TOKEN to enable movie lookups."
                },
            ),
            ProviderStatus(
                provider = MetadataProvider.TVDB,
                configured = tvdbClient.configured,
                message = if (tvdbClient.configured) {
                    "Ready for series lookups."
                } else {
                    "Set TVDB_API_KEY to enable series lookups."
                },
            ),
            ProviderStatus(
                provider = MetadataProvider.MUSICBRAINZ,
                configured = true,
                message = "Ready for public album lookups without extra credentials.",
            ),
        )
    }

    /**
     * Relay mode and endpoint fall back the same way as in pair(), so the QR payload and the
     * pairing response agree before setup.
     */
    private fun buildPairingInfo(state: ServerState, host: String, port: Int): PairingInfo {
        val relayMode = state.setup?.relayMode ?: RelayMode.AUTO
        val relayEndpoint = state.setup?.relayEndpoint
        return PairingInfo(
            serverName = state.pairing.serverName,
            pairingKey = state.pairing.pairingKey,
            qrPayload = buildPairingQrPayload(
                host = host,
                port = port,
                pairing = state.pairing,
                relayMode = relayMode,
                relayEndpoint = relayEndpoint,
            ),
            requiresPassword = state.pairing.requiresPassword,
            relayMode = relayMode,
            relayEndpoint = relayEndpoint,
            lastRotatedAt = state.pairing.lastRotatedAt,
        )
    }

    /**
     * Always returns the three base categories first, rebuilt with fixed ids and paths under the
     * given server folder, followed by every stored category of type CUSTOM. Stored flags of a
     * base category win over metadataLookupDefaults, which only seeds base categories not yet
     * present; beyond the three base ids, only CUSTOM categories are carried over.
     */
    private fun reconcileBaseCategories(
        existing: List<LibraryCategory>,
        serverFolder: Path,
        metadataLookupDefaults: Boolean,
    ): List<LibraryCategory> {
        val existingBase = existing.associateBy { it.id }
        val base = listOf(
            baseCategory("movies", "Movies", LibraryType.MOVIES, serverFolder.resolve("Movies"), existingBase["movies"], metadataLookupDefaults),
            baseCategory("tv-shows", "TV Shows", LibraryType.TV_SHOWS, serverFolder.resolve("TV Shows"), existingBase["tv-shows"], metadataLookupDefaults),
            baseCategory("music", "Music", LibraryType.MUSIC, serverFolder.resolve("Music"), existingBase["music"], metadataLookupDefaults),
        )
        val customs = existing.filter { it.type == LibraryType.CUSTOM }
        return base + customs
    }

    /**
     * A new base category starts pinned; for an existing one, pinned, hasMedia, the metadata
     * settings and itemCount are kept, while id, name, type and rootPath are always reset.
     */
    private fun baseCategory(
        id: String,
        name: String,
        type: LibraryType,
        path: Path,
        existing: LibraryCategory?,
        metadataLookupDefaults: Boolean,
    ): LibraryCategory {
        val provider = existing?.metadataProvider ?: defaultMetadataProvider(type)
        return LibraryCategory(
            id = id,
            name = name,
            type = type,
            pinned = existing?.pinned ?: true,
            hasMedia = existing?.hasMedia ?: false,
            metadataLookup = existing?.metadataLookup ?: metadataLookupDefaults,
            metadataProvider = provider,
            metadataRefreshOnScan = existing?.metadataRefreshOnScan ?: metadataLookupDefaults,
            rootPath = path.toString(),
            itemCount = existing?.itemCount ?: 0,
        )
    }

    /**
     * Picks the upload's category in priority order: an explicit categoryId, then a CUSTOM
     * category by name, then the base category for the type. A new custom category's folder is
     * created here, but the category itself only enters state through the returned list, which
     * planUpload writes back.
     */
    private fun resolveCategory(
        state: ServerState,
        setup: SetupState,
        request: UploadPlanRequest,
    ): CategoryResolution {
        request.categoryId?.trim()?.takeIf { it.isNotBlank() }?.let { requestedId ->
            val category = requireNotNull(state.categories.find { it.id == requestedId }) {
                "Category not found"
            }
            return CategoryResolution(category, state.categories)
        }

        if (request.categoryType == LibraryType.CUSTOM) {
            val name = request.categoryName?.trim().orEmpty()
            require(name.isNotBlank()) { "Custom category name is required" }
            // Custom names are matched by slug, so 'Home Videos' and 'home videos' resolve to the
            // same existing category, whatever type it has.
            val id = name.slug()
            val existing = state.categories.find { it.id == id }
            if (existing != null) {
                return CategoryResolution(existing, state.categories)
            }
            val customPath = Paths.get(setup.serverFolder).resolve(name.safePathSegment())
            Files.createDirectories(customPath)
            val nextCategory = LibraryCategory(
                id = id,
                name = name,
                type = LibraryType.CUSTOM,
                pinned = request.pinToMenu,
                hasMedia = false,
                metadataLookup = request.metadataLookup,
                metadataProvider = request.metadataProvider ?: defaultMetadataProvider(LibraryType.CUSTOM),
                metadataRefreshOnScan = request.metadataRefreshOnScan ?: request.metadataLookup,
                rootPath = customPath.toString(),
                itemCount = 0,
            )
            return CategoryResolution(nextCategory, state.categories + nextCategory)
        }

        val id = when (request.categoryType) {
            LibraryType.MOVIES -> "movies"
            LibraryType.TV_SHOWS -> "tv-shows"
            LibraryType.MUSIC -> "music"
            // CUSTOM has already returned above; this branch only keeps the when exhaustive.
            LibraryType.CUSTOM -> throw IllegalStateException("Custom category should have been handled")
        }
        val category = requireNotNull(state.categories.find { it.id == id }) { "Category not found" }
        return CategoryResolution(category, state.categories)
    }

    private fun defaultMetadataProvider(type: LibraryType): MetadataProvider = when (type) {
        LibraryType.MOVIES -> MetadataProvider.TMDB
        LibraryType.TV_SHOWS -> MetadataProvider.TVDB
        LibraryType.MUSIC -> MetadataProvider.MUSICBRAINZ
        LibraryType.CUSTOM -> MetadataProvider.LOCAL_FILES
    }

    /**
     * Skips the category unless lookup is on and refresh-on-scan or force is set; force cannot
     * turn on lookup for a category that has it off. Only providers that can be queried now, and
     * only roots that exist as directories, are used.
     */
    private fun refreshMetadataForCategory(category: LibraryCategory, force: Boolean) {
        if (!category.metadataLookup || !(category.metadataRefreshOnScan || force)) return
        if (!isMetadataRefreshSupported(category.metadataProvider)) return
        val root = category.rootPath?.let { Paths.get(it).toAbsolutePath().normalize() }?.takeIf(Files::isDirectory) ?: return
        // Each target is previewed from the category's remote provider with local sidecars
        // ignored, and its sidecar is overwritten when the provider returns a match.
        metadataRefreshTargets(category, root).forEach { target ->
            // Failures for a single target are ignored so the rest of the scan continues.
            runCatching {
                val preview = fetchMetadataPreview(category, target.relativePath, target.path, preferLocalMetadata = false)
                if (preview.available) {
                    writeFetchedMetadata(category, target, preview)
                }
            }
        }
    }

    private fun isMetadataRefreshSupported(provider: MetadataProvider): Boolean = when (provider) {
        MetadataProvider.LOCAL_FILES -> false
        MetadataProvider.TMDB -> tmdbClient.configured
        MetadataProvider.TVDB -> tvdbClient.configured
        MetadataProvider.MUSICBRAINZ -> true
    }

    /**
     * Movies and series refresh per top-level entry of the root, music per Artist/Album folder,
     * and local-file categories have no targets.
     */
    private fun metadataRefreshTargets(category: LibraryCategory, rootPath: Path): List<MetadataRefreshTarget> = when (category.metadataProvider) {
        MetadataProvider.LOCAL_FILES -> emptyList()
        MetadataProvider.TMDB, MetadataProvider.TVDB -> topLevelMetadataRefreshTargets(rootPath)
        MetadataProvider.MUSICBRAINZ -> musicMetadataRefreshTargets(rootPath)
    }

    /**
     * Top-level entries include folders and loose media files but skip sidecars, so a movie file
     * at the root gets its own <name>.json.
     */
    private fun topLevelMetadataRefreshTargets(rootPath: Path): List<MetadataRefreshTarget> =
        Files.list(rootPath).use { stream ->
            stream.toList()
                .filter(Path::isBrowsableLibraryEntry)
                .map { path ->
                    MetadataRefreshTarget(
                        path = path,
                        relativePath = path.toRelativeLibraryPath(rootPath),
                    )
                }
        }

    /**
     * Files.walk with depth 2 yields the root, artist folders and album folders; keeping nameCount
     * == 2 leaves only Artist/Album directories.
     */
    private fun musicMetadataRefreshTargets(rootPath: Path): List<MetadataRefreshTarget> {
        val albumFolders = Files.walk(rootPath, 2).use { stream ->
            stream.toList()
                .filter { path ->
                    path != rootPath && path.isDirectory() && rootPath.relativize(path).nameCount == 2
                }
                .map { path ->
                    MetadataRefreshTarget(
                        path = path,
                        relativePath = path.toRelativeLibraryPath(rootPath),
                    )
                }
        }
        // Album folders take precedence: if any exists anywhere in the root, loose tracks
        // elsewhere in it are not refreshed.
        if (albumFolders.isNotEmpty()) return albumFolders
        // Without Artist/Album folders, fall back to individual track files.
        return Files.walk(rootPath, 3).use { stream ->
            stream.toList()
                .filter { path ->
                    path.isRegularFile() && !path.isDerivedLibraryArtifact() && rootPath.relativize(path).nameCount >= 2
                }
                .map { path ->
                    MetadataRefreshTarget(
                        path = path,
                        relativePath = path.toRelativeLibraryPath(rootPath),
                    )
                }
        }
    }

    /**
     * When local metadata is preferred, or the category uses local files, the first existing
     * candidate from localMetadataCandidates is parsed as JSON or as key: value text depending on
     * its extension. Otherwise, or when no sidecar exists, the category's provider decides; for
     * LOCAL_FILES that repeats the sidecar search and reports that none was found.
     */
    private fun fetchMetadataPreview(
        category: LibraryCategory,
        relativePath: String,
        targetPath: Path,
        preferLocalMetadata: Boolean,
    ): MetadataPreviewResponse {
        if (preferLocalMetadata || category.metadataProvider == MetadataProvider.LOCAL_FILES) {
            val localMetadata = localMetadataCandidates(targetPath).firstOrNull { it.isRegularFile() }
            if (localMetadata != null) {
                return if (localMetadata.fileName.toString().endsWith(".json", ignoreCase = true)) {
                    parseJsonMetadata(category, relativePath, localMetadata)
                } else {
                    parseTextMetadata(category, relativePath, localMetadata)
                }
            }
        }
        return when (category.metadataProvider) {
            MetadataProvider.LOCAL_FILES -> previewLocalFileMetadata(category, relativePath, targetPath)
            MetadataProvider.TMDB -> previewTmdbMetadata(category, relativePath)
            MetadataProvider.TVDB -> previewTvdbMetadata(category, relativePath)
            MetadataProvider.MUSICBRAINZ -> previewMusicBrainzMetadata(category, relativePath, targetPath)
        }
    }

    /**
     * A preview with no title, summary or fields writes nothing. The file is rebuilt through
     * metadataJsonPayload, so title and summary come first and any earlier content of the sidecar
     * is replaced.
     */
    private fun writeFetchedMetadata(
        category: LibraryCategory,
        target: MetadataRefreshTarget,
        preview: MetadataPreviewResponse,
    ) {
        if (preview.title.isNullOrBlank() && preview.summary.isNullOrBlank() && preview.fields.isEmpty()) return
        val metadataTarget = target.path.localMetadataApplyTarget()
        metadataTarget.parent?.let { parent -> Files.createDirectories(parent) }
        Files.writeString(
            metadataTarget,
            ApplyMetadataRequest(
                categoryId = category.id,
                relativePath = target.relativePath,
                title = preview.title,
                summary = preview.summary,
                fields = preview.fields,
            ).metadataJsonPayload(),
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE,
        )
    }

    private fun previewLocalFileMetadata(category: LibraryCategory, relativePath: String, targetPath: Path): MetadataPreviewResponse {
        val metadataFile = localMetadataCandidates(targetPath).firstOrNull { it.isRegularFile() }
            ?: return MetadataPreviewResponse(
                categoryId = category.id,
                relativePath = relativePath,
                provider = category.metadataProvider,
                available = false,
                message = "No local metadata sidecar found",
            )
        return if (metadataFile.fileName.toString().endsWith(".json", ignoreCase = true)) {
            parseJsonMetadata(category, relativePath, metadataFile)
        } else {
            parseTextMetadata(category, relativePath, metadataFile)
        }
    }

    /**
     * Builds an artist and album query from the path, asks the client for the best release group
     * and maps it into ordered fields. Every outcome returns from inside the inlined onSuccess or
     * onFailure lambdas; a thrown client error becomes an unavailable preview carrying the error's
     * message.
     */
    private fun previewMusicBrainzMetadata(category: LibraryCategory, relativePath: String, targetPath: Path): MetadataPreviewResponse {
        val query = musicBrainzQuery(relativePath, targetPath) ?: return MetadataPreviewResponse(
            categoryId = category.id,
            relativePath = relativePath,
            provider = MetadataProvider.MUSICBRAINZ,
            available = false,
            message = "Choose an album folder or track inside Artist/Album to preview MusicBrainz metadata",
        )
        val result = runCatching {
            musicBrainzClient.searchReleaseGroup(query.artist, query.album)
        }
        result.onSuccess { release ->
            if (release == null) {
                return MetadataPreviewResponse(
                    categoryId = category.id,
                    relativePath = relativePath,
                    provider = MetadataProvider.MUSICBRAINZ,
                    available = false,
                    message = "No MusicBrainz match found for ${query.artist} - ${query.album}",
                )
            }
            // linkedMapOf keeps insertion order, so artist and album always come first in a saved
            // sidecar, followed by whichever optional fields the release has.
            val fields = linkedMapOf(
                "artist" to release.artist,
                "album" to release.title,
            )
            release.primaryType?.let { fields["type"] = it }
            release.firstReleaseDate?.let { fields["firstReleaseDate"] = it }
            release.disambiguation?.takeIf { it.isNotBlank() }?.let { fields["disambiguation"] = it }
            release.score?.let { fields["score"] = it.toString() }
            // Missing parts are left out of the summary: artist 'X', type 'Album' and date
            // '1997-05-21' give 'X • Album • 1997-05-21', and with no type it is 'X • 1997-05-21'.
            return MetadataPreviewResponse(
                categoryId = category.id,
                relativePath = relativePath,
                provider = MetadataProvider.MUSICBRAINZ,
                available = true,
                title = release.title,
                summary = listOfNotNull(release.artist, release.primaryType, release.firstReleaseDate)
                    .joinToString(" • ")
                    .takeIf { it.isNotBlank() },
                fields = fields,
                message = "Loaded from MusicBrainz",
            )
        }.onFailure { error ->
            return MetadataPreviewResponse(
                categoryId = category.id,
                relativePath = relativePath,
                provider = MetadataProvider.MUSICBRAINZ,
                available = false,
                message = error.message ?: "Unable to contact MusicBrainz",
            )
        }
        return MetadataPreviewResponse(
            categoryId = category.id,
            relativePath = relativePath,
            provider = MetadataProvider.MUSICBRAINZ,
            available = false,
            message = "Unable to contact MusicBrainz",
        )
    }

    /**
     * Queries TMDB with a title and optional year taken from the first path segment, so a file
     * inside a movie folder is looked up by the folder name.
     */
    private fun previewTmdbMetadata(category: LibraryCategory, relativePath: String): MetadataPreviewResponse {
        val query = tmdbMovieQuery(relativePath) ?: return MetadataPreviewResponse(
            categoryId = category.id,
            relativePath = relativePath,
            provider = MetadataProvider.TMDB,
            available = false,
            message = "Choose a movie folder or file with a recognizable title to preview TMDB metadata",
        )
        val result = runCatching {
            tmdbClient.searchMovie(query.title, query.year)
        }
        result.onSuccess { movie ->
            if (movie == null) {
                return MetadataPreviewResponse(
                    categoryId = category.id,
                    relativePath = relativePath,
                    provider = MetadataProvider.TMDB,
                    available = false,
                    message = if (query.year == null) {
                        "No TMDB match found for ${query.title}"
                    } else {
                        "No TMDB match found for ${query.title} (${query.year})"
                    },
                )
            }
            // tmdbId is stored as text, and originalTitle is added only when it is non-blank and
            // differs from the title.
            val fields = linkedMapOf(
                "title" to movie.title,
                "tmdbId" to movie.id.toString(),
            )
            movie.releaseDate?.let { fields["releaseDate"] = it }
            movie.releaseYear?.let { fields["releaseYear"] = it.toString() }
            movie.originalTitle?.takeIf { it.isNotBlank() && it != movie.title }?.let { fields["originalTitle"] = it }
            movie.voteAverage?.let { fields["rating"] = it.toString() }
            movie.popularity?.let { fields["popularity"] = it.toString() }
            // The overview is the summary when present; otherwise release date and rating are
            // joined, for example '2010-07-16 • Rating 8.4', and with neither the summary is null.
            return MetadataPreviewResponse(
                categoryId = category.id,
                relativePath = relativePath,
                provider = MetadataProvider.TMDB,
                available = true,
                title = movie.title,
                summary = movie.overview?.takeIf(String::isNotBlank) ?: listOfNotNull(
                    movie.releaseDate,
                    movie.voteAverage?.let { "Rating $it" },
                ).joinToString(" • ").takeIf(String::isNotBlank),
                fields = fields,
                message = "Loaded from TMDB",
            )
        }.onFailure { error ->
            return MetadataPreviewResponse(
                categoryId = category.id,
                relativePath = relativePath,
                provider = MetadataProvider.TMDB,
                available = false,
                message = error.message ?: "Unable to contact TMDB",
            )
        }
        return MetadataPreviewResponse(
            categoryId = category.id,
            relativePath = relativePath,
            provider = MetadataProvider.TMDB,
            available = false,
            message = "Unable to contact TMDB",
        )
    }

    /**
     * Queries TVDB with the series name and optional year from the first path segment, so a season
     * folder or episode under a show folder is looked up by the show name.
     */
    private fun previewTvdbMetadata(category: LibraryCategory, relativePath: String): MetadataPreviewResponse {
        val query = tvdbSeriesQuery(relativePath) ?: return MetadataPreviewResponse(
            categoryId = category.id,
            relativePath = relativePath,
            provider = MetadataProvider.TVDB,
            available = false,
            message = "Choose a show folder or season under a recognizable series name to preview TVDB metadata",
        )
        val result = runCatching {
            tvdbClient.searchSeries(query.title, query.year)
        }
        result.onSuccess { series ->
            if (series == null) {
                return MetadataPreviewResponse(
                    categoryId = category.id,
                    relativePath = relativePath,
                    provider = MetadataProvider.TVDB,
                    available = false,
                    message = if (query.year == null) {
                        "No TVDB match found for ${query.title}"
                    } else {
                        "No TVDB match found for ${query.title} (${query.year})"
                    },
                )
            }
            val fields = linkedMapOf(
                "series" to series.name,
                "tvdbId" to series.id,
            )
            series.year?.let { fields["year"] = it.toString() }
            series.status?.let { fields["status"] = it }
            series.network?.let { fields["network"] = it }
            series.score?.let { fields["score"] = it.toString() }
            // The overview is the summary when present; otherwise year, network and status are
            // joined with ' • ', skipping missing ones, and with none of them the summary is null.
            return MetadataPreviewResponse(
                categoryId = category.id,
                relativePath = relativePath,
                provider = MetadataProvider.TVDB,
                available = true,
                title = series.name,
                summary = series.overview?.takeIf(String::isNotBlank) ?: listOfNotNull(
                    series.year?.toString(),
                    series.network,
                    series.status,
                ).joinToString(" • ").takeIf(String::isNotBlank),
                fields = fields,
                message = "Loaded from TVDB",
            )
        }.onFailure { error ->
            return MetadataPreviewResponse(
                categoryId = category.id,
                relativePath = relativePath,
                provider = MetadataProvider.TVDB,
                available = false,
                message = error.message ?: "Unable to contact TVDB",
            )
        }
        return MetadataPreviewResponse(
            categoryId = category.id,
            relativePath = relativePath,
            provider = MetadataProvider.TVDB,
            available = false,
            message = "Unable to contact TVDB",
        )
    }

    /**
     * With at least two path segments the first two are artist and album, so 'Artist/Album/01
     * Track.flac' queries Artist and Album. Otherwise, for a file, the names of its parent and
     * grandparent folders are used; a single directory segment yields null.
     */
    private fun musicBrainzQuery(relativePath: String, targetPath: Path): MusicBrainzQuery? {
        val segments = relativePath.split('/').map(String::trim).filter(String::isNotBlank)
        if (segments.size >= 2) {
            return MusicBrainzQuery(
                artist = segments[0].normalizeMusicLookupName(),
                album = segments[1].normalizeMusicLookupName(),
            )
        }
        if (!targetPath.isDirectory()) {
            val albumName = targetPath.parent?.fileName?.toString()?.trim().orEmpty()
            val artistName = targetPath.parent?.parent?.fileName?.toString()?.trim().orEmpty()
            if (artistName.isNotBlank() && albumName.isNotBlank()) {
                return MusicBrainzQuery(
                    artist = artistName.normalizeMusicLookupName(),
                    album = albumName.normalizeMusicLookupName(),
                )
            }
        }
        return null
    }

    private fun tmdbMovieQuery(relativePath: String): TmdbMovieQuery? {
        // Only the first non-blank segment is used, so 'Movie (2010)/extras/clip.mkv' is looked up
        // as the movie folder.
        val firstSegment = relativePath.split('/').map(String::trim).firstOrNull(String::isNotBlank) ?: return null
        // The text after the last dot is dropped as an extension; a name without any dot is kept
        // whole.
        val candidate = firstSegment.substringBeforeLast('.').takeIf(String::isNotBlank) ?: return null
        val cleaned = candidate.normalizeMovieLookupName()
        if (cleaned.isBlank()) return null

        // The year must be 19xx or 20xx and not part of a longer number; in '12001' no year is
        // found.
        val yearRegex = Regex("(?:^|[^0-9])((?:19|20)\\d{2})(?:[^0-9]|$)")
        val year = yearRegex.find(cleaned)?.groupValues?.getOrNull(1)?.toIntOrNull()
        // Worked example: 'The.Matrix.1999.1080p.mkv' loses '.mkv', normalizes to 'The Matrix 1999
        // 1080p', yields year 1999, and after removing the year and the '1080p' tag gives the
        // title 'The Matrix'. Release tags are matched case-insensitively as whole words.
        val titleCandidate = cleaned
            .replace(yearRegex, " ")
            .replace(Regex("\\b(2160p|1080p|720p|480p|x264|x265|h264|h265|bluray|brrip|webrip|web dl|web-dl|dvdrip|remux|hdr|uhd|aac|dts)\\b", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        return titleCandidate.takeIf(String::isNotBlank)?.let { title ->
            TmdbMovieQuery(title = title, year = year)
        }
    }

    private fun tvdbSeriesQuery(relativePath: String): TvdbSeriesQuery? {
        val firstSegment = relativePath.split('/').map(String::trim).firstOrNull(String::isNotBlank) ?: return null
        val candidate = firstSegment.substringBeforeLast('.').takeIf(String::isNotBlank) ?: return null
        // For 'Some_Show_(2019)' normalization gives 'Some Show 2019', which yields year 2019 and
        // title 'Some Show'.
        val cleaned = candidate.normalizeTvShowLookupName()
        if (cleaned.isBlank()) return null

        val yearRegex = Regex("(?:^|[^0-9])((?:19|20)\\d{2})(?:[^0-9]|$)")
        val year = yearRegex.find(cleaned)?.groupValues?.getOrNull(1)?.toIntOrNull()
        // Season and episode markers are removed case-insensitively, so 'Show S01' and 'Show
        // Season 2' both leave 'Show'.
        val titleCandidate = cleaned
            .replace(yearRegex, " ")
            .replace(Regex("\\b(season\\s*\\d+|series\\s*\\d+|s\\d{1,2}|e\\d{1,3}|episode\\s*\\d+)\\b", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        return titleCandidate.takeIf(String::isNotBlank)?.let { title ->
            TvdbSeriesQuery(title = title, year = year)
        }
    }

    private fun String.normalizeMusicLookupName(): String = replace('_', ' ')
        .replace('.', ' ')
        .replace(Regex("\\s+"), " ")
        .trim()

    /**
     * Movie and TV names also turn brackets into spaces, so '(1999)' exposes its year to the year
     * pattern; music names keep brackets.
     */
    private fun String.normalizeMovieLookupName(): String = replace('_', ' ')
        .replace('.', ' ')
        .replace(Regex("[\\[\\]\\(\\)]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

    private fun String.normalizeTvShowLookupName(): String = replace('_', ' ')
        .replace('.', ' ')
        .replace(Regex("[\\[\\]\\(\\)]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
}

/**
 * Folder that initialize creates under the chosen root to hold the base libraries.
 */
private const val defaultServerFolderName = "Castara"
internal const val musicBrainzUserAgent = "Castara/0.1 (metadata preview)"
internal const val tmdbUserAgent = "Castara/0.1 (metadata preview)"
internal const val tvdbUserAgent = "Castara/0.1 (metadata preview)"

/**
 * Reads the body from inputStream on a 2xx status and from errorStream otherwise, always draining
 * it before deciding. Any non-2xx status throws IllegalStateException with the prefix and the
 * status, such as '<prefix> (401)', without the body; a missing error stream reads as an empty
 * body. Being inline, transform may return from the calling function.
 */
internal inline fun <T> HttpURLConnection.readJsonPayload(
    errorPrefix: String,
    transform: (JsonElement) -> T,
): T {
    // Reading responseCode sends the request if it has not been sent yet, so it has to come before
    // choosing the stream.
    val statusCode = responseCode
    val stream = if (statusCode in 200..299) inputStream else errorStream
    val responseBody = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
    if (statusCode !in 200..299) {
        throw IllegalStateException("$errorPrefix ($statusCode)")
    }
    return transform(jsonCodec().parseToJsonElement(responseBody))
}

fun defaultStateDirectory(): Path {
    return Paths.get(System.getProperty("user.home"), ".media-server")
}

fun nowUtcString(): String = Instant.now().toString()

/**
 * 32 random bytes rendered as two uppercase hex digits each give a 64-character key; masking with
 * 0xff keeps negative bytes from printing as sign-extended values.
 */
fun generatePairingKey(random: SecureRandom = SecureRandom()): String {
    val bytes = ByteArray(32)
    random.nextBytes(bytes)
    return bytes.joinToString(separator = "") { "%02X".format(it.toInt() and 0xff) }
}

/**
 * 32 random bytes in URL-safe Base64 without padding give a 43-character token that needs no
 * escaping in URLs or headers.
 */
internal fun generateSessionToken(random: SecureRandom): String {
    val bytes = ByteArray(32)
    random.nextBytes(bytes)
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
        append("&key=").append(pairing.pairingKey)
        append("&password=").append(if (pairing.requiresPassword) "1" else "0")
        append("&relay=").append(relayMode.qrValue())
        append("&name=").append(encodedServerName)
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

/**
 * Walks up from path collecting each ancestor that does not exist, stops at the first existing
 * one, then creates them all and reports them outermost first. With /lib existing,
 * /lib/Show/Season 1 yields ['/lib/Show', '/lib/Show/Season 1']; an existing directory yields an
 * empty list.
 */
internal fun createDirectoryIfMissing(path: Path): List<String> {
    if (Files.isDirectory(path)) {
        return emptyList()
    }

    val created = mutableListOf<String>()
    val missingSegments = mutableListOf<Path>()
    var current = path
    while (!Files.exists(current)) {
        missingSegments.add(current)
        current = current.parent ?: break
    }

    Files.createDirectories(path)
    missingSegments.asReversed().forEach { created += it.toString() }
    return created
}

/**
 * Counts only immediate browsable children, folders included and sidecars excluded; a missing root
 * counts as 0.
 */
internal fun countLibraryItems(rootPath: String): Int {
    val path = Paths.get(rootPath)
    if (!Files.isDirectory(path)) return 0
    Files.list(path).use { children ->
        return children.filter { it.isBrowsableLibraryEntry() }.count().toInt()
    }
}

/**
 * Separators are forced to '/' so clients see the same relative path on every OS, and the id swaps
 * them for '-', so 'Show/Season 1' gets the id 'Show-Season 1'. fileCount walks the whole subtree
 * of each folder, while a file counts as 1.
 */
internal fun Path.toLibraryItemSummary(rootPath: Path): LibraryItemSummary {
    val isFolder = Files.isDirectory(this)
    val relativePath = rootPath.relativize(this)
        .toString()
        .replace('\\', '/')
    return LibraryItemSummary(
        id = relativePath.replace('/', '-').ifBlank { fileName.toString() },
        name = fileName.toString(),
        relativePath = relativePath,
        isDirectory = isFolder,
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

/**
 * Directories always count; regular files count unless they are sidecars, and other kinds of entry
 * are skipped.
 */
internal fun Path.isBrowsableLibraryEntry(): Boolean {
    return Files.isDirectory(this) || (Files.isRegularFile(this) && !isDerivedLibraryArtifact())
}

/**
 * A file is a sidecar when its lowercased name is a known metadata name, ends in .nfo or the
 * analysis suffix, or is a .json sharing its base name with a non-.json, non-.nfo sibling.
 * 'film.json' beside 'film.mkv' is a sidecar, while 'notes.json' on its own is not; directories
 * and paths that do not exist never count.
 */
internal fun Path.isDerivedLibraryArtifact(): Boolean {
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
                    // Each .json check lists its whole directory, so filtering a folder of many
                    // .json files re-reads that directory once per file.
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

/**
 * Order sets precedence: for a file, its own <base>.nfo and then <base>.json come first, followed
 * by the folder-wide names; for a directory, the folder-wide names and <dirname>.nfo/.json are
 * looked up inside it. distinct drops the repeats that arise for files, because resolveSibling and
 * parent.resolve name the same path.
 */
internal fun localMetadataCandidates(targetPath: Path): List<Path> {
    val parent = if (Files.isDirectory(targetPath)) targetPath else targetPath.parent
    val baseName = targetPath.fileName.toString().substringBeforeLast('.')
    val candidates = mutableListOf<Path>()
    if (!Files.isDirectory(targetPath)) {
        candidates.add(targetPath.resolveSibling("$baseName.nfo"))
        candidates.add(targetPath.resolveSibling("$baseName.json"))
    }
    parent?.let {
        candidates.add(it.resolve("metadata.json"))
        candidates.add(it.resolve("movie.nfo"))
        candidates.add(it.resolve("tvshow.nfo"))
        candidates.add(it.resolve("album.nfo"))
        candidates.add(it.resolve("$baseName.nfo"))
        candidates.add(it.resolve("$baseName.json"))
    }
    return candidates.distinct()
}

/**
 * Writes always go to JSON: metadata.json inside a directory, or <base>.json beside a file, so
 * 'Movie.mkv' maps to 'Movie.json'. For a file, an existing <base>.nfo still ranks ahead of that
 * .json in localMetadataCandidates.
 */
internal fun Path.localMetadataApplyTarget(): Path {
    if (Files.isDirectory(this)) {
        return resolve("metadata.json")
    }
    val baseName = fileName.toString().substringBeforeLast('.')
    return resolveSibling("$baseName.json")
}

/**
 * '\\Show\\Season 1 ' becomes 'Show/Season 1'; only one leading slash is removed, and '..'
 * segments are left for resolveRelativePath to reject.
 */
internal fun String?.normalizeRelativePath(): String? {
    return this
        ?.trim()
        ?.replace('\\', '/')
        ?.removePrefix("/")
        ?.takeIf { it.isNotBlank() }
}

/**
 * Each segment is sanitized separately, so 'a//b' becomes 'a/b' and a '..' segment throws; input
 * made only of two or more slashes throws instead of returning null.
 */
internal fun String?.safeRelativeDirectoryPath(): String? {
    val normalized = normalizeRelativePath() ?: return null
    return normalized
        .split('/')
        .filter { it.isNotBlank() }
        .map { it.safePathSegment() }
        .takeIf { it.isNotEmpty() }
        ?.joinToString("/")
        ?: throw IllegalArgumentException("Relative path is invalid")
}

/**
 * Used for every client-supplied path below a root, both when reading library items and when
 * creating upload folders.
 */
internal fun Path.resolveRelativePath(relativePath: String): Path {
    val resolved = resolve(relativePath).normalize()
    // normalize() collapses ".." segments before the prefix check, so "a/../../x" resolves outside
    // the receiver root and is rejected; startsWith compares whole path elements, not string prefixes.
    if (!resolved.startsWith(this)) {
        throw IllegalArgumentException("Library path is invalid")
    }
    return resolved
}

/**
 * The file must contain a JSON object, or jsonObject throws. Nested values are kept as JSON text,
 * the title falls back to name, and the summary falls back to description and then plot.
 */
internal fun parseJsonMetadata(
    category: LibraryCategory,
    relativePath: String,
    metadataFile: Path,
): MetadataPreviewResponse {
    val json = jsonCodec().parseToJsonElement(metadataFile.readText()).jsonObject
    val fields = json.entries.associate { (key, value) -> key to value.asMetadataValue() }
    return MetadataPreviewResponse(
        categoryId = category.id,
        relativePath = relativePath,
        provider = MetadataProvider.LOCAL_FILES,
        available = true,
        title = fields["title"] ?: fields["name"],
        summary = fields["summary"] ?: fields["description"] ?: fields["plot"],
        fields = fields,
        message = "Loaded from ${metadataFile.fileName}",
    )
}

/**
 * Builds an ordered flat string map: title, summary, then the other fields in request order with
 * keys and values trimmed. Blank entries are dropped, keys equal to title or summary in any case
 * are ignored so they cannot override the explicit ones, and a later duplicate key wins. Title 'Y'
 * with fields {'Title': 'X', 'year': '1999'} gives {"title":"Y","year":"1999"}.
 */
internal fun ApplyMetadataRequest.metadataJsonPayload(): String {
    val orderedFields = linkedMapOf<String, String>()
    title?.trim()?.takeIf { it.isNotBlank() }?.let { orderedFields["title"] = it }
    summary?.trim()?.takeIf { it.isNotBlank() }?.let { orderedFields["summary"] = it }
    fields.forEach { (key, value) ->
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
    if (orderedFields.isEmpty()) {
        throw IllegalArgumentException("At least one metadata field is required")
    }
    return jsonCodec().encodeToString(orderedFields)
}

/**
 * Reads 'key: value' lines, splitting at the first colon so values may contain colons: 'Plot: Part
 * 1: Start' gives plot = 'Part 1: Start'. Keys are lowercased, lines without a colon or with a
 * blank side are skipped, and a later duplicate key replaces an earlier one.
 */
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
        available = fields.isNotEmpty(),
        title = fields["title"] ?: fields["name"],
        summary = fields["summary"] ?: fields["description"] ?: fields["plot"],
        fields = fields,
        message = if (fields.isEmpty()) "No structured metadata found in ${metadataFile.fileName}" else "Loaded from ${metadataFile.fileName}",
    )
}

/**
 * Primitives give their raw content, so a JSON string loses its quotes and a JSON null becomes
 * 'null'; arrays and objects stay as JSON text.
 */
private fun JsonElement.asMetadataValue(): String {
    return (this as? JsonPrimitive)?.content ?: toString()
}

internal fun JsonPrimitive.nonBlankContentOrNull(): String? {
    return content.takeIf { it.isNotBlank() }
}

/**
 * Reserved file-name characters become spaces and whitespace runs collapse, so 'a/b' becomes 'a
 * b'; names that end up blank, '.' or '..' throw.
 */
internal fun String.safePathSegment(): String {
    return this
        .replace(Regex("[\\\\/:*?\"<>|]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .takeIf { it.isNotBlank() && it != "." && it != ".." }
        ?: throw IllegalArgumentException("Folder name is invalid")
}

internal fun String.safeFileSegment(): String {
    return this
        .replace(Regex("[\\\\/:*?\"<>|]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .takeIf { it.isNotBlank() && it != "." && it != ".." }
        ?: throw IllegalArgumentException("File name is invalid")
}

/**
 * 'Kids & Family' becomes 'kids and family' and then 'kids-and-family'. Any character outside a-z
 * and 0-9 counts as a separator, so accented letters are replaced too and 'Café' becomes 'caf'.
 */
internal fun String.slug(): String {
    return this
        .trim()
        .lowercase(Locale.US)
        .replace("&", "and")
        .replace(Regex("[^a-z0-9]+"), "-")
        .trim('-')
}

internal fun urlEncode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)

/**
 * A session is kept only while its expiresAt is strictly after now; an expiry that cannot be
 * parsed counts as expired.
 */
internal fun List<SessionRecord>.filterNotExpired(clock: Clock): List<SessionRecord> {
    val now = Instant.now(clock)
    return filter { runCatching { Instant.parse(it.expiresAt).isAfter(now) }.getOrDefault(false) }
}

/**
 * Each dark cell of the matrix becomes a 1-unit rectangle inside a viewBox that matches the matrix
 * size, on a white background, so the image scales freely and crispEdges keeps the cells from
 * blurring into each other.
 */
internal fun String.buildQrSvg(size: Int): String {
    val matrix = QRCodeWriter().encode(this, BarcodeFormat.QR_CODE, size, size)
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
