/*
 * Looks up a single release group on a MusicBrainz search endpoint for an artist and album pair,
 * and maps the first JSON hit into a MusicBrainzReleaseGroup. The request is a blocking GET whose
 * body is read in full and parsed with jsonCodec(). No result yields null, and network or HTTP
 * failures propagate as exceptions.
 */
package com.velreria.mediaserver.server

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class HttpMusicBrainzClient(
    private val baseUrl: String = System.getenv("MUSICBRAINZ_BASE_URL") ?: System.getProperty("musicbrainz.base.url") ?: "https://musicbrainz.org",
) : MusicBrainzClient {
    override fun searchReleaseGroup(artist: String, album: String): MusicBrainzReleaseGroup? {
        // Builds a fielded query, e.g. artist "Foo" and album "Bar" give artist:"Foo" AND
        // releasegroup:"Bar".
        val query = buildString {
            append("artist:\"")
            append(artist)
            append("\" AND releasegroup:\"")
            append(album)
            append("\"")
        }
        // With limit=1, only the top-ranked match is requested and examined.
        val url = URL("$baseUrl/ws/2/release-group/?query=${urlEncode(query)}&fmt=json&limit=1")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5_000
            readTimeout = 8_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", musicBrainzUserAgent)
        }

        // HttpURLConnection throws here for error statuses, so failures surface as exceptions
        // rather than null.
        val payload = connection.inputStream.bufferedReader().use { it.readText() }
        val root = jsonCodec().parseToJsonElement(payload).jsonObject
        // Null is returned when "release-groups" is missing or empty.
        val releaseGroup = root["release-groups"]
            ?.jsonArray
            ?.firstOrNull()
            ?.jsonObject
            ?: return null

        // A missing title or first credited name falls back to the caller's own inputs.
        return MusicBrainzReleaseGroup(
            title = releaseGroup["title"]?.jsonPrimitive?.content ?: album,
            artist = releaseGroup["artist-credit"]
                ?.jsonArray
                ?.firstOrNull()
                ?.jsonObject
                ?.get("name")
                ?.jsonPrimitive
                ?.content
                ?: artist,
            primaryType = releaseGroup["primary-type"]?.jsonPrimitive?.nonBlankContentOrNull(),
            firstReleaseDate = releaseGroup["first-release-date"]?.jsonPrimitive?.nonBlankContentOrNull(),
            disambiguation = releaseGroup["disambiguation"]?.jsonPrimitive?.nonBlankContentOrNull(),
            score = releaseGroup["score"]?.jsonPrimitive?.nonBlankContentOrNull()?.toIntOrNull()
        )
    }
}
