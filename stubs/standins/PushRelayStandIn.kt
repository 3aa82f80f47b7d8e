// A stand-in for the push relay (not part of the server): it accepts the relay client's POSTs on
// 127.0.0.1 and hands each body on, printing it by default.
package standins

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class PushRelayStandIn(
    port: Int = 0,
    private val onNotification: (String) -> Unit = ::println,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val endpoint: String
        get() = "http://127.0.0.1:${server.address.port}/push"

    init {
        server.createContext("/push") { exchange ->
            exchange.use {
                if (it.requestMethod != "POST") {
                    it.sendResponseHeaders(405, -1)
                    return@use
                }
                onNotification(it.requestBody.readBytes().decodeToString())
                val reply = """{"accepted":true}""".toByteArray()
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(200, reply.size.toLong())
                it.responseBody.write(reply)
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val relay = PushRelayStandIn(args.firstOrNull()?.toInt() ?: 8701)
            println("Push relay stand-in: set CASTARA_PUSH_RELAY_ENDPOINT=${relay.endpoint}")
        }
    }
}
