// Stand-in for the app's release hosts (update manifest and APK download), over HTTPS on 127.0.0.1 with a certificate
// made at test time by the JDK's keytool and trusted by the test JVM. The manifest's size and SHA-256 are computed from
// the APK bytes it is given. Tests only.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServer(private val version: String, private val apk: ByteArray) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base: String get() = "https://127.0.0.1:${server.address.port}"
    val manifestUrl: String get() = "$base/releases.json"
    /** The bytes the download path sends: the APK, unless a test alters them on the way. */
    @Volatile var served: ByteArray = apk
    val requests = CopyOnWriteArrayList<String>()

    fun start(): UpdateServer = apply {
        server.httpsConfigurator = HttpsConfigurator(StubTls.context)
        server.createContext("/") { exchange ->
            requests += "${exchange.requestMethod} ${exchange.requestURI}"
            val body = when (exchange.requestURI.path) {
                "/releases.json" -> manifest().toByteArray()
                "/releases/android/kbe-$version.apk" -> served
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let(exchange.responseBody::write)
            exchange.close()
        }
        server.start()
    }

    private fun manifest(): String {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        return Gson().toJson(mapOf("android" to mapOf("version" to version, "size" to apk.size, "sha256" to sha256,
            "filename" to "kbe-$version.apk", "downloadUrl" to "$base/releases/android/kbe-$version.apk")))
    }

    override fun close() = server.stop(0)
}

/** A self-signed certificate for 127.0.0.1, made once per JVM with keytool; the JVM's trust store is pointed at it. */
object StubTls {
    private const val PASSWORD = "stub-tls"

    val context: SSLContext by lazy {
        // A build may name the file beforehand (so it is trusted before any client reads the trust store).
        val file = File(System.getProperty("javax.net.ssl.trustStore") ?: File.createTempFile("stub-tls", ".p12").apply { delete() }.path)
        if (!file.isFile) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val done = ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1",
                "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start().waitFor()
            check(done == 0) { "keytool failed" }
        }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, PASSWORD.toCharArray()) }.keyManagers, null, null)
        }
    }
}
