// Stand-in base: a small HTTP server on 127.0.0.1 (any free port) for the outside servers the app talks to.
// Compiled with the tests and the start run only (stubs/server); not part of the app.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

abstract class StubServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"
    /** Method and path of every request, for tests that check what the app asked for. */
    val requests = CopyOnWriteArrayList<String>()
    protected val gson = Gson()

    fun start(): StubServer = apply {
        server.createContext("/") { exchange ->
            requests += "${exchange.requestMethod} ${exchange.requestURI}"
            try {
                handle(exchange)
            } catch (error: Exception) {
                runCatching { send(exchange, 500, (error.message ?: "error").toByteArray()) }
            } finally {
                exchange.close()
            }
        }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    protected abstract fun handle(exchange: HttpExchange)

    protected fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    protected fun segments(exchange: HttpExchange): List<String> =
        exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }

    protected fun body(exchange: HttpExchange): String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    protected fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String = "text/plain") {
        exchange.responseHeaders.set("Content-Type", type)
        if (exchange.requestMethod == "HEAD" || status == 204) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    protected fun json(exchange: HttpExchange, value: Any?, status: Int = 200) =
        send(exchange, status, gson.toJson(value).toByteArray(), "application/json")

    /** Sends [data], honouring a single "bytes=a-b" Range request as media players send them. */
    protected fun media(exchange: HttpExchange, data: ByteArray, type: String) {
        // A suffix range such as bytes=-500 is read here as bytes 0 to 500, whereas HTTP means the
        // last 500 bytes by it. A Range header listing several ranges is served only its first
        // range.
        val range = Regex("""bytes=(\d*)-(\d*)""").find(exchange.requestHeaders.getFirst("Range").orEmpty())
        exchange.responseHeaders.set("Accept-Ranges", "bytes")
        if (range == null) return send(exchange, 200, data, type)
        val first = range.groupValues[1].toIntOrNull() ?: 0
        val last = (range.groupValues[2].toIntOrNull() ?: (data.size - 1)).coerceAtMost(data.size - 1)
        if (first > last) return send(exchange, 416, ByteArray(0))
        exchange.responseHeaders.set("Content-Range", "bytes $first-$last/${data.size}")
        send(exchange, 206, data.copyOfRange(first, last + 1), type)
    }

    override fun close() = server.stop(0)
}

/** Stand-in for any plain HTTP host serving files (M3U playlists, XMLTV guides, gzip or not, video streams). */
class FileHost(private val files: Map<String, ByteArray>) : StubServer() {
    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val data = files[path] ?: return send(exchange, 404, "not found".toByteArray())
        val type = when {
            path.endsWith(".m3u") || path.endsWith(".m3u8") -> "audio/x-mpegurl"
            path.endsWith(".xml") -> "application/xml"
            path.endsWith(".gz") -> "application/gzip"
            path.endsWith(".ts") -> "video/mp2t"
            path.endsWith(".mp4") -> "video/mp4"
            else -> "application/octet-stream"
        }
        media(exchange, data, type)
    }
}
