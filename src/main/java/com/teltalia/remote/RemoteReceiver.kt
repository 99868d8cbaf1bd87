/*
 * Runs a small HTTP/1.1 JSON server on the local network so that a paired phone can drive the TV.
 * start binds a ServerSocket, advertises it over DNS-SD and hands each accepted connection to a
 * bounded thread pool, where serve parses one request and route dispatches it. Pairing goes
 * through GET and POST /pair and is gated by a six-digit PIN from pairingCode or a QR token from
 * qrPairing. A successful pairing stores a session with a sealed key under "pairs" in shared
 * preferences. Later session commands are decrypted, checked for a rising sequence number and
 * passed to the attached handler.
 */
package com.teltalia.remote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.teltalia.data.SecretStore
import com.teltalia.sync.TvLoginLink
import com.teltalia.sync.cloudHash
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Set owner before any request is served, because route refuses everything while owner is blank.
 * Then restore or start begins listening, and pairingCode or qrPairing opens a pairing window.
 */
class RemoteReceiver(
    private val context: Context,
    private val secrets: SecretStore
) {
    /**
     * Keys used here are "enabled", "port" and "pairs". "pairs" is a JSON object that maps each
     * session id to its owner and its sealed key.
     */
    private val preferences = context.getSharedPreferences("tv_remote_v1", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val mutable = MutableStateFlow(ReceiverState())
    val state: StateFlow<ReceiverState> = mutable.asStateFlow()
    /**
     * The pool runs 2 to 4 threads with 8 queue slots. When it is full, submit throws
     * RejectedExecutionException and the accept loop closes that client without replying.
     */
    private var executor = ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, ArrayBlockingQueue(8))
    /**
     * Random for each receiver instance and mixed into every transport key. A new instance
     * therefore yields different command keys even for the same stored session.
     */
    private val boot = RemoteCrypto.encode(RemoteCrypto.random(16))
    @Volatile private var socket: ServerSocket? = null
    /**
     * Called with the action, the optional value and the owner. The returned map becomes the
     * encrypted reply.
     */
    @Volatile var handler: ((String, String?, String) -> Map<String, Any?>)? = null
    private var nsd: NsdManager.RegistrationListener? = null
    @Volatile private var owner: String = ""
    @Volatile private var pin: String = ""
    @Volatile private var expires: Long = 0L
    /**
     * Counts POST /pair tries for both PIN and QR. Only pairingCode resets it.
     */
    @Volatile private var attempts = 0
    @Volatile private var qrToken = ""
    @Volatile private var qrExpires = 0L
    /**
     * Replaced on each pairingCode. Its public key is served by GET /pair, and its hash is
     * embedded in the QR link.
     */
    private var pairing = RemoteCrypto.pairKey()
    /**
     * Fixed for the life of the instance. It is bound into the shared-key derivation and into both
     * pairing proofs.
     */
    private val nonces = RemoteCrypto.encode(RemoteCrypto.random(32))
    /**
     * Highest accepted sequence for each session, held only in memory. It is cleared on owner
     * change or revoke and starts empty in a new instance.
     */
    private val sequences = ConcurrentHashMap<String, Long>()

    fun attachHandler(callback: (String, String?, String) -> Map<String, Any?>) = synchronized(this) { this.handler = callback }
    fun detachHandler(callback: (String, String?, String) -> Map<String, Any?>) = synchronized(this) {
        if (this.handler === callback) this.handler = null
    }

    /**
     * Switching from one non-empty owner to a different one deletes all stored pairs and
     * sequences. The first assignment from empty keeps them. A pending QR survives only when the
     * previous owner was "guest".
     */
    fun owner(value: String) = synchronized(this) {
        val previous = owner
        owner = value
        if (previous.isNotEmpty() && previous != value) {
            preferences.edit().remove("pairs").apply()
            sequences.clear()
            mutable.value = mutable.value.copy(paired = 0)
            if (previous != "guest") cancelQr()
        }
    }

    /**
     * Restarts the server only if the last start was not followed by stop.
     */
    fun restore() {
        if (preferences.getBoolean("enabled", false)) start()
    }

    /**
     * Does nothing while a socket is open. It binds to the saved port, or to 0 the first time so
     * the OS picks one, with a backlog of 8. A bind failure closes the socket and reaches the
     * outer catch, which publishes an error state instead of throwing.
     */
    fun start() {
        synchronized(this) {
        if (socket != null) return
        try {
            val server = ServerSocket()
            try {
                server.reuseAddress = true
                server.bind(InetSocketAddress(preferences.getInt("port", 0)), 8)
            } catch (e: Exception) {
                runCatching { server.close() }
                throw e
            }
            socket = server
            // Lists IPv4 site-local addresses of up, non-loopback interfaces as "host:port"
            // strings for display.
            val addresses = NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .filter { it.isSiteLocalAddress }
                .map { "${it.hostAddress}:${server.localPort}" }
            mutable.value = ReceiverState(true, addresses, paired = pairCount())
            preferences.edit().putBoolean("enabled", true).putInt("port", server.localPort).apply()
            advertise(server.localPort)
            // Loops until the socket is closed. Errors from accept, including the one raised when
            // stop closes the socket, are swallowed, and the loop re-checks isClosed.
            Thread {
                while (!server.isClosed) {
                    try {
                        val client = server.accept()
                        // A 4-second read timeout keeps a stalled client from holding a pool
                        // thread.
                        client.soTimeout = 4_000
                        try {
                            executor.submit { serve(client) }
                        } catch (_: RejectedExecutionException) {
                            client.close()
                        }
                    } catch (_: Exception) {
                    }
                }
            }.apply { name = "kbe-remote-accept"; isDaemon = true; start() }
        } catch (_: Exception) {
            mutable.value = ReceiverState(error = "La télécommande réseau ne peut pas démarrer.")
        }
        }
    }

    /**
     * Calls pairingCode first, which starts the server, cancels any QR and rotates the key pair
     * and PIN. The PIN window is therefore also open while the QR is valid.
     */
    fun qrPairing(login: TvLoginLink? = null): RemotePairLink = synchronized(this) {
        pairingCode()
        val server = socket
        val port = server?.localPort ?: 0
        val addresses = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .filter { it.isSiteLocalAddress }
            .map { "${it.hostAddress}:$port" }
            .distinct()
            .take(4)
        mutable.value = mutable.value.copy(addresses = addresses)
        // Throws IllegalArgumentException if the server is not running or no LAN address was
        // found.
        require(mutable.value.enabled && mutable.value.addresses.isNotEmpty()) { "Connectez la TV au même réseau local que le téléphone." }
        // 32 random bytes in unpadded base64url, which gives a 43-character token valid for five
        // minutes.
        qrToken = Base64.getUrlEncoder().withoutPadding().encodeToString(RemoteCrypto.random(32))
        qrExpires = System.currentTimeMillis() + 5 * 60_000
        mutable.value = mutable.value.copy(qrActive = true)
        RemotePairLink(
            mutable.value.addresses.take(4),
            qrToken,
            cloudHash(RemoteCrypto.encode(pairing.public.encoded)),
            "KBE Stream · ${Build.MODEL}".take(80),
            login
        )
    }

    fun cancelQr() = synchronized(this) {
        qrToken = ""
        qrExpires = 0L
        mutable.value = mutable.value.copy(qrActive = false)
    }

    /**
     * nextInt(900000) plus 100000 gives 100000 to 999999, so the PIN always has six digits. It is
     * valid for two minutes.
     */
    fun pairingCode() {
        synchronized(this) {
        start()
        cancelQr()
        pairing = RemoteCrypto.pairKey()
        pin = (100000 + SecureRandom().nextInt(900000)).toString()
        expires = System.currentTimeMillis() + 2 * 60_000
        attempts = 0
        mutable.value = mutable.value.copy(code = pin)
        }
    }

    /**
     * Persists enabled=false so that restore will not restart the server. Closing the socket ends
     * the accept loop. Stored pairs are kept and only the listening state is reset.
     */
    fun stop() {
        synchronized(this) {
        preferences.edit().putBoolean("enabled", false).apply()
        runCatching { socket?.close() }
        socket = null
        nsd?.let { runCatching { (context.getSystemService(Context.NSD_SERVICE) as NsdManager).unregisterService(it) } }
        nsd = null
        cancelQr()
        pin = ""
        expires = 0L
        mutable.value = ReceiverState(paired = pairCount())
        }
    }

    fun revoke() = synchronized(this) {
        preferences.edit().remove("pairs").apply()
        sequences.clear()
        cancelQr()
        mutable.value = mutable.value.copy(paired = 0)
    }

    /**
     * Returns 0 when the stored JSON cannot be parsed.
     */
    private fun pairCount(): Int =
        runCatching { JsonParser.parseString(preferences.getString("pairs", "{}")).asJsonObject.size() }.getOrDefault(0)

    /**
     * The callbacks ignore all results, and a registration failure is swallowed. The listener is
     * kept so that stop can unregister it.
     */
    private fun advertise(port: Int) {
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) = Unit
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
            override fun onServiceUnregistered(info: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
        }
        nsd = listener
        runCatching {
            val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
            manager.registerService(
                NsdServiceInfo().apply {
                    serviceName = "KBE Stream ${Build.MODEL.take(24)}"
                    serviceType = "_teltalia._tcp."
                    this.port = port
                },
                NsdManager.PROTOCOL_DNS_SD,
                listener
            )
        }
    }

    /**
     * Handles exactly one request per connection, and use closes the socket afterward. Any
     * exception, including a failed require in route, becomes a 403 with an empty body.
     */
    private fun serve(client: Socket) = client.use {
        try {
            val input = it.getInputStream().buffered()
            val headerBuffer = ByteArrayOutputStream()
            var tail = 0
            var headers = ""
            // Reads the header byte by byte until CRLFCRLF, capped at 8 KiB.
            while (headerBuffer.size() < 8_192) {
                val value = input.read()
                if (value < 0) throw IOException()
                headerBuffer.write(value)
                // Shifting left by 8 drops the oldest byte, so the Int always holds the last four
                // bytes read. If 8192 bytes pass with no terminator, headers stays empty and the
                // require below fails.
                tail = ((tail shl 8) or value)
                if (tail == 0x0D0A0D0A) {
                    headers = headerBuffer.toString(Charsets.US_ASCII.name())
                    break
                }
            }
            require(headers.isNotEmpty())
            val lines = headers.split("\r\n")
            val request = lines[0].split(' ')
            require(request.size == 3)
            // Matches the header name without regard to case, and a missing header means 0. A
            // non-numeric value throws, which leads to a 403.
            val length = lines.drop(1).firstOrNull { line -> line.startsWith("Content-Length:", true) }
                ?.substringAfter(':')?.trim()?.toInt() ?: 0
            // Bodies over 8192 bytes, negative lengths and chunked encoding are rejected.
            require(length in 0..8_192 && lines.none { line -> line.startsWith("Transfer-Encoding:", true) })
            val body = ByteArray(length)
            var offset = 0
            // read may return fewer bytes than requested, so the loop keeps reading until the
            // declared length has arrived.
            while (offset < body.size) {
                val read = input.read(body, offset, body.size - offset)
                if (read < 0) throw IOException()
                offset += read
            }
            val method = request[0]
            val target = request[1]
            // A body that is not a JSON object throws, which leads to a 403.
            val json = if (body.isEmpty()) JsonObject() else JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject
            val answer = route(method, target, json)
            val bytes = gson.toJson(answer).toByteArray(Charsets.UTF_8)
            it.getOutputStream().write(
                ("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nCache-Control: no-store\r\nConnection: close\r\nContent-Length: ${bytes.size}\r\n\r\n").toByteArray(Charsets.US_ASCII) + bytes
            )
        } catch (_: Exception) {
            runCatching { it.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nConnection: close\r\nContent-Length: 0\r\n\r\n".toByteArray(Charsets.US_ASCII)) }
        }
    }

    private fun route(method: String, path: String, json: JsonObject): Any {
        require(socket?.isClosed == false && owner.isNotBlank())
        if (method == "GET" && path == "/pair") {
            // Requires a live PIN or QR window and fewer than 6 attempts. This request does not
            // consume an attempt.
            require(attempts < 6 && (System.currentTimeMillis() < expires && pin.isNotBlank() || System.currentTimeMillis() < qrExpires && qrToken.isNotBlank()))
            return mapOf(
                "publicKey" to RemoteCrypto.encode(pairing.public.encoded),
                "nonce" to nonces,
                "name" to "KBE Stream · ${Build.MODEL.take(30)}",
                "ownerHash" to cloudHash(owner)
            )
        }
        // The lock keeps attempt counting and pair writes from interleaving with pairingCode,
        // qrPairing or another pairing request.
        if (method == "POST" && path == "/pair") {
            synchronized(this) {
            val usingQr = json["method"]?.asString == "qr"
            val expectedToken = if (usingQr) qrToken else pin
            // The comparison uses the value before the increment, so tries 1 to 6 pass and the
            // seventh fails. When the window has expired, short-circuiting skips the increment.
            require(System.currentTimeMillis() < (if (usingQr) qrExpires else expires) && attempts++ < 6 && expectedToken.isNotBlank())
            val clientPublic = json["publicKey"].asString
            val shared = RemoteCrypto.shared(pairing.private, clientPublic, nonces)
            val proof = json["proof"].asString
            // Passes only for a client that derived the same shared value and used the current PIN
            // or QR token in the MAC input.
            require(
                RemoteCrypto.equal(
                    proof,
                    RemoteCrypto.mac(shared, "pair|$expectedToken|$clientPublic|$nonces")
                )
            )
            // 24 bytes encode to 32 base64 characters. Replacing '/' and '+' keeps the id within
            // the session path pattern below.
            val session = RemoteCrypto.encode(RemoteCrypto.random(24))
                .replace('/', '_').replace('+', '-')
            val pairs = JsonParser.parseString(preferences.getString("pairs", "{}")).asJsonObject
            // Caps stored pairs at 8, so a ninth pairing fails with 403 after using up an attempt.
            require(pairs.size() < 8)
            pairs.add(
                session,
                JsonObject().apply {
                    addProperty("owner", owner)
                    addProperty("key", secrets.seal(RemoteCrypto.encode(shared)))
                }
            )
            preferences.edit().putString("pairs", pairs.toString()).apply()
            // A successful pairing closes both the QR and the PIN windows.
            cancelQr()
            pin = ""
            expires = 0L
            mutable.value = mutable.value.copy(code = "", paired = pairs.size())
            return mapOf("session" to session, "proof" to RemoteCrypto.mac(shared, "paired|$session|$nonces"))
            }
        }
        // Ids must be 20 to 80 characters from the pattern's set. Any other path throws, which
        // leads to a 403.
        val match = Regex("/session/([A-Za-z0-9_=-]{20,80})/(hello|command)").matchEntire(path) ?: throw IOException()
        val session = match.groupValues[1]
        val pairs = JsonParser.parseString(preferences.getString("pairs", "{}")).asJsonObject
        val pair = pairs.get(session)?.asJsonObject ?: throw IOException()
        val commandOwner = owner
        // The session must belong to the current owner.
        require(pair["owner"].asString == commandOwner)
        if (method == "GET" && match.groupValues[2] == "hello") {
            // Lets the client learn the boot value for key derivation and the sequence number it
            // must exceed.
            return mapOf("boot" to boot, "lastSequence" to (sequences[session] ?: 0L))
        }
        require(method == "POST" && match.groupValues[2] == "command")
        // Fails if the stored sealed key cannot be opened.
        val masterKey = RemoteCrypto.decode(secrets.open(pair["key"].asString)!!)
        val key = RemoteCrypto.transport(masterKey, session, boot)
        val command = JsonParser.parseString(
            RemoteCrypto.decrypt(key, session + boot, json["iv"].asString, json["body"].asString)
        ).asJsonObject
        // The sequence must exceed the stored value. For example, with 5 stored, 6 is accepted and
        // stored, while a repeat of 5 or 6 throws inside compute and leaves 5 in place.
        val sequence = command["seq"].asLong
        // Rejects replayed or out-of-order commands.
        sequences.compute(session) { _, previous ->
            require(sequence > (previous ?: 0L) && sequence < Long.MAX_VALUE)
            sequence
        }
        // Only actions in this fixed set reach the handler.
        val action = command["action"].asString
        require(action in setOf(
            "status", "transfer.prepare", "transfer.commit", "transfer.status", "transfer.cancel", "up", "down", "left", "right", "ok", "back",
            "playPause", "seekForward", "seekBack", "liveSeek", "goLive", "volumeUp", "volumeDown", "mute", "channelNext", "channelPrevious",
            "number", "search", "openSearch", "textInput", "submit", "backspace", "home", "menu", "guide", "videos", "fullscreen",
            "stop", "record", "download", "cancelDownload"
        ))
        val value = command["value"]?.takeUnless { it.isJsonNull }?.asString
        // Values may be up to 3500 characters for transfer actions and 200 for all others.
        require(value == null || value.length <= if (action.startsWith("transfer.")) 3_500 else 200)
        // With no handler attached, an error map is returned, still encrypted.
        val result = handler?.invoke(action, value, commandOwner) ?: mapOf("error" to "Ouvrez KBE Stream sur la TV.")
        return RemoteCrypto.encrypt(key, session + boot, gson.toJson(result))
    }
}
