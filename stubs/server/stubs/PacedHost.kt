// Stand-in for a provider's stream server over a slow link: serves the given files at bytesPerSecond. A ".ts"
// path is a live channel (sent once, no length, no ranges); any other file is sent as FileHost does, with an
// ETag computed from its bytes, honouring "Range: bytes=a-" and If-Range. Tests only.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest

class PacedHost(private val files: Map<String, ByteArray>, private val bytesPerSecond: Int) : StubServer() {
    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val data = files[path] ?: return send(exchange, 404, "not found".toByteArray())
        if (path.endsWith(".ts")) {
            exchange.responseHeaders.set("Content-Type", "video/mp2t")
            exchange.sendResponseHeaders(200, 0)
            return paced(exchange, data, 0)
        }
        val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(data).take(8).joinToString("") { "%02x".format(it) } + "\""
        val ifRange = exchange.requestHeaders.getFirst("If-Range")
        val first = Regex("""bytes=(\d+)-""").find(exchange.requestHeaders.getFirst("Range").orEmpty())
            ?.takeIf { ifRange == null || ifRange == etag }?.groupValues?.get(1)?.toInt()
        exchange.responseHeaders.set("Content-Type", "video/mp4")
        exchange.responseHeaders.set("ETag", etag)
        exchange.responseHeaders.set("Accept-Ranges", "bytes")
        if (first != null) exchange.responseHeaders.set("Content-Range", "bytes $first-${data.size - 1}/${data.size}")
        exchange.sendResponseHeaders(if (first != null) 206 else 200, (data.size - (first ?: 0)).toLong())
        paced(exchange, data, first ?: 0)
    }

    private fun paced(exchange: HttpExchange, data: ByteArray, from: Int) {
        val chunk = 188 * 20
        for (offset in from until data.size step chunk) {
            exchange.responseBody.write(data, offset, minOf(chunk, data.size - offset))
            exchange.responseBody.flush()
            Thread.sleep(chunk * 1000L / bytesPerSecond)
        }
    }
}
