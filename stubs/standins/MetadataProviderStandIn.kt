// A stand-in for the TMDB, TVDB and MusicBrainz web services (not part of the server): it answers
// on 127.0.0.1 in the JSON shapes that the server's Http*Client classes read, searching a small
// catalogue file of its own (title matched without case, year optional).
package standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.readText
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class MetadataProviderStandIn(catalogueFile: Path, port: Int = 0) : AutoCloseable {
    private val catalogue = Json { ignoreUnknownKeys = true }.decodeFromString<Catalogue>(catalogueFile.readText())
    private val tvdbTokens = ConcurrentHashMap.newKeySet<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/3/search/movie") { exchange -> exchange.answer { tmdbSearch(it) } }
        server.createContext("/v4/login") { exchange -> exchange.answer { tvdbLogin(it) } }
        server.createContext("/v4/search") { exchange -> exchange.answer { tvdbSearch(it) } }
        server.createContext("/ws/2/release-group") { exchange -> exchange.answer { musicBrainzSearch(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun tmdbSearch(exchange: HttpExchange): Pair<Int, JsonElement> {
        val query = exchange.query()
        // Any non-blank api_key or bearer token is accepted, unlike TMDB, which rejects invalid
        // keys.
        if (query["api_key"].isNullOrBlank() && exchange.bearerToken().isNullOrBlank()) {
            return 401 to buildJsonObject { put("status_message", "Invalid API key") }
        }
        // Titles must equal the query apart from case, so partial matches that TMDB's search would
        // find give no results here.
        val movies = catalogue.movies.filter { matches(it.title, it.year, query) }
        // Only page and results are sent, while TMDB also sends total_pages and total_results.
        return 200 to buildJsonObject {
            put("page", 1)
            put("results", buildJsonArray {
                movies.forEach { movie ->
                    add(buildJsonObject {
                        put("id", movie.id)
                        put("title", movie.title)
                        put("original_title", movie.originalTitle ?: movie.title)
                        put("overview", movie.overview)
                        put("release_date", movie.releaseDate)
                        put("vote_average", movie.voteAverage)
                        put("popularity", movie.popularity)
                    })
                }
            })
        }
    }

    private fun tvdbLogin(exchange: HttpExchange): Pair<Int, JsonElement> {
        val body = exchange.requestBody.readBytes().decodeToString()
        val apiKey = runCatching { Json.parseToJsonElement(body).jsonObject["apikey"]?.jsonPrimitive?.content }.getOrNull()
        // Any non-blank apikey gets a token, unlike TVDB, which checks the key, and the tokens
        // live only in this process's memory.
        if (exchange.requestMethod != "POST" || apiKey.isNullOrBlank()) {
            return 401 to buildJsonObject { put("status", "failure") }
        }
        val token = UUID.randomUUID().toString().also(tvdbTokens::add)
        return 200 to buildJsonObject { put("data", buildJsonObject { put("token", token) }) }
    }

    private fun tvdbSearch(exchange: HttpExchange): Pair<Int, JsonElement> {
        if (exchange.bearerToken() !in tvdbTokens) return 401 to buildJsonObject { put("status", "failure") }
        val query = exchange.query()
        // Any type other than series gives nothing here, while TVDB's search can also return
        // movies and people.
        val found = catalogue.series
            .filter { query["type"] == null || query["type"] == "series" }
            .filter { matches(it.name, it.year, query) }
            .take(query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE)
        return 200 to buildJsonObject {
            put("data", buildJsonArray {
                found.forEach { series ->
                    add(buildJsonObject {
                        put("tvdb_id", series.id)
                        put("name", series.name)
                        put("overview", series.overview)
                        put("year", series.year?.toString())
                        put("status", series.status)
                        put("network", series.network)
                        put("score", series.score)
                    })
                }
            })
        }
    }

    private fun musicBrainzSearch(exchange: HttpExchange): Pair<Int, JsonElement> {
        val query = exchange.query()
        val search = query["query"].orEmpty()
        val artist = Regex("artist:\"([^\"]*)\"").find(search)?.groupValues?.get(1)
        val album = Regex("releasegroup:\"([^\"]*)\"").find(search)?.groupValues?.get(1)
        if (query["fmt"] != "json" || artist == null || album == null) return 400 to buildJsonObject { put("error", "Invalid query") }
        val found = catalogue.releaseGroups
            .filter { it.artist.equals(artist, ignoreCase = true) && it.title.equals(album, ignoreCase = true) }
            .take(query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE)
        return 200 to buildJsonObject {
            put("release-groups", buildJsonArray {
                found.forEach { group ->
                    add(buildJsonObject {
                        put("title", group.title)
                        put("artist-credit", buildJsonArray { add(buildJsonObject { put("name", group.artist) }) })
                        put("primary-type", group.primaryType)
                        put("first-release-date", group.firstReleaseDate)
                        group.disambiguation?.let { put("disambiguation", it) }
                        // Every match scores 100, while MusicBrainz scores results by relevance.
                        put("score", 100)
                    })
                }
            })
        }
    }

    private fun matches(title: String, year: Int?, query: Map<String, String>): Boolean {
        val wanted = query["query"]?.trim() ?: return false
        val wantedYear = query["year"]?.toIntOrNull()
        return title.equals(wanted, ignoreCase = true) && (wantedYear == null || wantedYear == year)
    }

    private fun HttpExchange.query(): Map<String, String> =
        requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (name, value) = it.split('=', limit = 2)
            URLDecoder.decode(name, StandardCharsets.UTF_8) to URLDecoder.decode(value, StandardCharsets.UTF_8)
        }

    private fun HttpExchange.bearerToken(): String? =
        requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()

    private fun HttpExchange.answer(handler: (HttpExchange) -> Pair<Int, JsonElement>) = use {
        val (status, body) = handler(this)
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    @Serializable
    private data class Catalogue(
        val movies: List<Movie> = emptyList(),
        val series: List<Series> = emptyList(),
        val releaseGroups: List<ReleaseGroup> = emptyList(),
    )

    @Serializable
    private data class Movie(
        val id: Int,
        val title: String,
        val year: Int? = null,
        val releaseDate: String? = null,
        val originalTitle: String? = null,
        val overview: String? = null,
        val voteAverage: Double? = null,
        val popularity: Double? = null,
    )

    @Serializable
    private data class Series(
        val id: String,
        val name: String,
        val year: Int? = null,
        val overview: String? = null,
        val status: String? = null,
        val network: String? = null,
        val score: Double? = null,
    )

    @Serializable
    private data class ReleaseGroup(
        val artist: String,
        val title: String,
        val primaryType: String? = null,
        val firstReleaseDate: String? = null,
        val disambiguation: String? = null,
    )

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = MetadataProviderStandIn(
                Paths.get(args.getOrNull(0) ?: "stubs/standins/catalogue.json"),
                args.getOrNull(1)?.toInt() ?: 8700,
            )
            println("Metadata provider stand-in at ${standIn.baseUrl}: set TMDB_BASE_URL, TVDB_BASE_URL and MUSICBRAINZ_BASE_URL to it")
        }
    }
}
