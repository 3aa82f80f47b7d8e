/*
 * Looks up a movie by title, and optionally by year, through the TMDB search endpoint, and turns
 * the first hit into a TmdbMovie. When the constructor is given nothing, credentials and the base
 * URL come from environment variables first and then from system properties. searchMovie picks one
 * credential and sends it either as a query parameter or as an Authorization header. It then reads
 * the JSON body and maps the fields it knows.
 */
package com.velreria.mediaserver.server

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class HttpTmdbClient(
    private val apiKey: String? = System.getenv("TMDB_API_KEY") ?: System.getProperty("tmdb.api.key"),
    private val bearerToken: String? = System.getenv("TMDB_BEARER_TOKEN") ?: System.getProperty("tmdb.bearer.token"),
    private val baseUrl: String = System.getenv("TMDB_BASE_URL") ?: System.getProperty("tmdb.base.url") ?: "https://api.themoviedb.org",
) : TmdbClient {
    /**
     * True when either credential is non-blank; searchMovie throws IllegalStateException when
     * neither is, so callers should check this first.
     */
    override val configured: Boolean
        get() = !apiKey.isNullOrBlank() || !bearerToken.isNullOrBlank()

    override fun searchMovie(title: String, year: Int?): TmdbMovie? {
        // The bearer token takes precedence; the API key is only used when no token is set.
        val credential = bearerToken?.takeIf { it.isNotBlank() }
            ?: apiKey?.takeIf { it.isNotBlank() }
            ?: error("TMDB API key or bearer token is not configured")
        val query = buildList {
            add("query=${urlEncode(title)}")
            add("include_adult=false")
            year?.let { add("year=$it") }
            // Matches when no usable bearer token was set and the API key was chosen instead.
            if (credential == apiKey) {
                add("api_key=${urlEncode(credential)}")
            }
        }.joinToString("&")
        val url = URL("$baseUrl/3/search/movie?$query")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5_000
            readTimeout = 8_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", tmdbUserAgent)
            // The token is sent only as a header, never in the URL.
            if (credential == bearerToken) {
                setRequestProperty("Authorization", "Bearer $credential")
            }
        }
        // HttpURLConnection throws IOException here for error statuses, so a failed request
        // surfaces as an exception rather than null.
        connection.inputStream.use { input ->
            val body = input.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
            val results = jsonCodec().parseToJsonElement(body).jsonObject["results"]?.jsonArray.orEmpty()
            // An empty or missing results array yields null.
            val match = results.firstOrNull()?.jsonObject ?: return null
            // An absent or non-integer id returns null. A blank title falls back to the searched
            // title, and a vote_average of "7.3" becomes 7.3.
            return TmdbMovie(
                id = match["id"]?.jsonPrimitive?.nonBlankContentOrNull()?.toIntOrNull() ?: return null,
                title = match["title"]?.jsonPrimitive?.nonBlankContentOrNull() ?: title,
                overview = match["overview"]?.jsonPrimitive?.nonBlankContentOrNull(),
                releaseDate = match["release_date"]?.jsonPrimitive?.nonBlankContentOrNull(),
                originalTitle = match["original_title"]?.jsonPrimitive?.nonBlankContentOrNull(),
                voteAverage = match["vote_average"]?.jsonPrimitive?.nonBlankContentOrNull()?.toDoubleOrNull(),
                popularity = match["popularity"]?.jsonPrimitive?.nonBlankContentOrNull()?.toDoubleOrNull(),
            )
        }
    }
}
