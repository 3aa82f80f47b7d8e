/*
 * Starts the media server. It builds its runtime config from system properties or environment
 * variables with fallbacks, starts Netty without blocking, prints the addresses and may open the
 * setup page in a desktop browser. The main thread then joins itself, so the process keeps running
 * while the server's threads serve requests.
 */
package com.velreria.mediaserver.server

import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import java.awt.Desktop
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URI

private const val DEFAULT_PORT = 8642

fun main() {
    // An unparsable port falls back to 8642. The advertised host tries the first up, non-loopback
    // IPv4 address before localhost. openBrowser is true unless the setting holds a value other
    // than true, compared ignoring case.
    val config = ServerRuntimeConfig(
        port = setting("castara.port", "CASTARA_PORT")?.toIntOrNull() ?: DEFAULT_PORT,
        bindHost = setting("castara.bindHost", "CASTARA_BIND_HOST"),
        advertisedHost = setting("castara.advertisedHost", "CASTARA_ADVERTISED_HOST") ?: firstNonLoopbackIpv4() ?: "localhost",
        browserHost = setting("castara.browserHost", "CASTARA_BROWSER_HOST") ?: "localhost",
        openBrowser = setting("castara.openBrowser", "CASTARA_OPEN_BROWSER")?.equals("true", ignoreCase = true) ?: true,
    )
    startServer(config)
    println("Castara media server at ${config.browserUrl} (phones reach it at http://${config.advertisedHost}:${config.port})")
    if (config.openBrowser) {
        // A headless machine has no desktop to open the page on, so it is skipped there.
        runCatching {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(config.browserUrl))
            }
        }
    }
    // Joining the current thread never returns, so main blocks here for the life of the process.
    Thread.currentThread().join()
}

internal fun startServer(config: ServerRuntimeConfig) =
    embeddedServer(Netty, port = config.port, host = config.bindHost ?: "0.0.0.0") { mediaServerModule(config) }
        .start(wait = false)

/**
 * The system property wins over the environment; blank values count as unset.
 */
private fun setting(propertyName: String, envName: String): String? =
    System.getProperty(propertyName)?.trim()?.takeIf { it.isNotBlank() }
        ?: System.getenv(envName)?.trim()?.takeIf { it.isNotBlank() }

/**
 * Picks the first IPv4 address, in the order the platform lists them, on an interface that is up
 * and not loopback; null when there is none.
 */
private fun firstNonLoopbackIpv4(): String? =
    NetworkInterface.getNetworkInterfaces().asSequence()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.asSequence() }
        .filterIsInstance<Inet4Address>()
        .firstOrNull()
        ?.hostAddress
