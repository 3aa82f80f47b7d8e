/*
 * Sends one JSON POST per notification to a push relay whose URL comes from a system property or
 * environment variable. send wraps the server name, target and notification in a private request
 * type and writes it. It then reads the response body and throws when the status is not 2xx.
 */
package com.velreria.mediaserver.server

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * Posts notifications to the push relay; with no endpoint configured, send does nothing.
 */
class PushRelayClient(
    private val endpoint: String? = defaultEndpoint(),
) {
    fun send(serverName: String, target: PushRelayTarget, notification: PushRelayNotification) {
        val url = endpoint ?: return
        val body = jsonCodec().encodeToString(PushRelayRequest(serverName, target, notification))
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Five seconds to connect and eight to read, which bounds how long a slow relay can
            // hold each send.
            connectTimeout = 5_000
            readTimeout = 8_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("User-Agent", "Castara/0.1 (push relay)")
        }
        connection.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
        // The response body is read and closed from inputStream on success or errorStream
        // otherwise; a null errorStream is skipped by the safe call.
        val statusCode = connection.responseCode
        (if (statusCode in 200..299) connection.inputStream else connection.errorStream)?.use { it.readBytes() }
        // A non-2xx status raises IllegalStateException carrying the code, after the body has been
        // consumed.
        check(statusCode in 200..299) { "Push relay request failed ($statusCode)" }
    }

    @Serializable
    private data class PushRelayRequest(
        val serverName: String,
        val target: PushRelayTarget,
        val notification: PushRelayNotification,
    )

    companion object {
        private const val ENDPOINT_PROPERTY = "castara.pushRelay.endpoint"
        private const val ENDPOINT_ENV = "CASTARA_PUSH_RELAY_ENDPOINT"

        /**
         * True when the property or the environment variable holds a non-blank endpoint; it is
         * read again on each call.
         */
        fun defaultIsConfigured(): Boolean = defaultEndpoint() != null

        private fun defaultEndpoint(): String? =
            System.getProperty(ENDPOINT_PROPERTY)?.trim()?.takeIf { it.isNotBlank() }
                ?: System.getenv(ENDPOINT_ENV)?.trim()?.takeIf { it.isNotBlank() }
    }
}
