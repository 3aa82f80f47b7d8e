/*
 * Searches the TVDB v4 API for a series by title and optional year, and logs in first to get a
 * bearer token that later calls reuse. searchSeries builds the query string and asks bearerToken
 * for a token. bearerToken posts the API key, plus the PIN if one is set, to the login endpoint
 * once and stores the result. searchSeries then maps the first result to a TvdbSeries. Threads
 * share the token through a volatile field and a lock, and a 401 reply clears it.
 */
package com.velreria.mediaserver.server

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Each setting comes from its constructor argument if given. Otherwise the environment variable
 * wins over the system property, and the base URL falls back to the public API host.
 */
internal class HttpTvdbClient(
    private val apiKey: String? = System.getenv("TVDB_API_KEY") ?: System.getProperty("tvdb.api.key"),
    private val subscriberPin: String? = System.getenv("TVDB_SUBSCRIBER_PIN") ?: System.getProperty("tvdb.subscriber.pin"),
    private val baseUrl: String = System.getenv("TVDB_BASE_URL") ?: System.getProperty("tvdb.base.url") ?: "https://api4.thetvdb.com",
) : TvdbClient {
    @Volatile
    private var cachedBearerToken: String? = null

    /**
     * Only the API key counts here because the PIN is optional; without a key, bearerToken throws
     * instead of logging in.
     */
    override val configured: Boolean
        get() = !apiKey.isNullOrBlank()

    override fun searchSeries(title: String, year: Int?): TvdbSeries? {
        // For year 2002 this gives "query=<encoded title>&type=series&limit=1&year=2002". A null
        // year drops the year parameter, and limit=1 means only the top hit is ever read.
        val query = buildList {
            add("query=${urlEncode(title)}")
            add("type=series")
            add("limit=1")
            if (year != null) {
                add("year=$year")
            }
        }.joinToString("&")
        val connection = (URL("$baseUrl/v4/search?$query").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", tvdbUserAgent)
            // Calling bearerToken here may send a login request before the search, and it throws
            // if no API key is set.
            setRequestProperty("Authorization", "Bearer ${bearerToken()}")
        }
        // A refused token (it has expired) is dropped, so the next search logs in again.
        if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) cachedBearerToken = null
        return connection.readJsonPayload("TVDB series search failed") { payload ->
            // Results come either directly as an array or wrapped in an object under "items".
            val dataElement = payload.jsonObject["data"]
            val dataArray = when (dataElement) {
                is JsonArray -> dataElement
                null -> null
                else -> dataElement.jsonObject["items"]?.jsonArray
            } ?: emptyList<JsonElement>()
            // A missing or empty result list yields null, which means no match.
            val first = dataArray.firstOrNull()?.jsonObject ?: return@readJsonPayload null
            // tvdb_id is preferred over id, and a result with neither is treated as no match.
            val id = first["tvdb_id"]?.jsonPrimitive?.nonBlankContentOrNull()
                ?: first["id"]?.jsonPrimitive?.nonBlankContentOrNull()
                ?: return@readJsonPayload null
            TvdbSeries(
                id = id,
                name = first["name"]?.jsonPrimitive?.nonBlankContentOrNull()
                    ?: first["title"]?.jsonPrimitive?.nonBlankContentOrNull()
                    ?: title,
                overview = first["overview"]?.jsonPrimitive?.nonBlankContentOrNull(),
                year = first["year"]?.jsonPrimitive?.nonBlankContentOrNull()?.toIntOrNull(),
                status = first["status"]?.jsonPrimitive?.nonBlankContentOrNull(),
                network = first["network"]?.jsonPrimitive?.nonBlankContentOrNull(),
                score = first["score"]?.jsonPrimitive?.nonBlankContentOrNull()?.toDoubleOrNull(),
            )
        }
    }

    private fun bearerToken(): String {
        // Fast path without locking; the field is volatile so a token written inside the lock is
        // seen here. Once cached, the token is kept until a search is refused with 401.
        cachedBearerToken?.let { return it }
        return synchronized(this) {
            // Another thread may have logged in while this one waited for the lock.
            cachedBearerToken?.let { return@synchronized it }
            // error() throws IllegalStateException, so a missing key fails the search rather than
            // sending an unauthenticated request.
            val currentApiKey = apiKey.orEmpty().takeIf { it.isNotBlank() }
                ?: error("TVDB API key is not configured")
            val pin = subscriberPin.orEmpty().takeIf { it.isNotBlank() }
            // encodeToString quotes and escapes each value, for example {"apikey":"k","pin":"p"}.
            // The pin field appears only when it is non-blank.
            val loginPayload =
                """{"apikey":${jsonCodec().encodeToString(currentApiKey)}${
                    if (pin != null) ""","pin":${jsonCodec().encodeToString(pin)}""" else ""
                }}"""
            val connection = (URL("$baseUrl/v4/login").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", tvdbUserAgent)
            }
            // The body is written before the response is read, because reading the response is
            // what completes the POST.
            connection.outputStream.use { output ->
                output.write(loginPayload.toByteArray(StandardCharsets.UTF_8))
            }
            val token = connection.readJsonPayload("TVDB login failed") { payload ->
                payload.jsonObject["data"]
                    ?.jsonObject
                    ?.get("token")
                    ?.jsonPrimitive
                    ?.nonBlankContentOrNull()
            } ?: error("TVDB login did not return a token")
            // The token is stored while the lock is still held, so threads that were waiting reuse
            // it instead of logging in again.
            cachedBearerToken = token
            token
        }
    }
}
