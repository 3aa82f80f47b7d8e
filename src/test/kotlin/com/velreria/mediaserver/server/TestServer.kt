/*
 * The object starts when it is first accessed: its properties are set in the order they are
 * written, then the init block starts the server and initializes the library. call then sends
 * every route test's request to that one port. home comes first so that user.home points at the
 * temp folder before startServer runs.
 */
package com.velreria.mediaserver.server

import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path

/**
 * The server as main starts it, once for all route tests, on a free 127.0.0.1 port with its state
 * under a temporary home folder.
 */
object TestServer {
    /**
     * Setting user.home here, before the init block runs, puts the server's state under the temp
     * folder and not under the real home.
     */
    val home: Path = Files.createTempDirectory("castara-home").also { System.setProperty("user.home", it.toString()) }
    /**
     * The port is read from a socket that is closed right away, which frees it for the server to
     * bind.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val client = HttpClient.newHttpClient()
    val library: Path = home.resolve("library")
    val movies: Path = library.resolve("Castara/Movies")

    init {
        startServer(ServerRuntimeConfig(port, "127.0.0.1", "127.0.0.1", "localhost", openBrowser = false))
        // The library is initialized once, so route tests find the server folder at
        // library/Castara.
        call("POST", "/api/server/initialize", """{"destinationPath":"$library"}""")
    }

    fun call(method: String, path: String, body: String? = null, vararg headers: String): HttpResponse<ByteArray> {
        val builder = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .method(method, body?.let(HttpRequest.BodyPublishers::ofString) ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
        // Headers are given as name-value pairs; with an odd count the last chunk holds one
        // element, and destructuring it throws IndexOutOfBoundsException.
        headers.toList().chunked(2).forEach { (name, value) -> builder.header(name, value) }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
    }
}

/**
 * Decodes the body as UTF-8.
 */
val HttpResponse<ByteArray>.text: String
    get() = body().decodeToString()
