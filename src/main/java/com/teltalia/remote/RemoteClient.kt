/*
 * Pairs the phone with TVs on the local network and sends them encrypted remote-control commands.
 * Every address first passes endpoint, which allows only site-local IPv4 HTTP, and every exchange
 * goes through request, which does a small bounded JSON call. Pairing, by PIN or QR link, runs a
 * key agreement against the TV's /pair hello and checks MAC proofs in both directions. It then
 * stores a peer record, sealed by SecretStore, in shared preferences and tagged with the current
 * workspace owner. Commands find the selected peer for that owner, fetch a hello to advance the
 * sequence number and derive a per-boot transport key, and the mutex serializes pairing and
 * commands so seq and the peer list change one at a time.
 */
package com.teltalia.remote

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.teltalia.KbeApp
import com.teltalia.data.Network
import com.teltalia.data.SecretStore
import com.teltalia.sync.cloudHash
import com.teltalia.ui.PhoneRemoteState
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Proxy
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RemoteClient(private val context: Context, private val secrets: SecretStore) {
    /**
     * Holds the sealed peer list under "peers_v2", an older single record under "peer", and the
     * selected peer's id under "selected_peer".
     */
    private val preferences = context.getSharedPreferences("phone_remote_v1", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    /**
     * Last sequence number sent; it is reset to 0 on pair and forget and raised above the TV's
     * lastSequence on each command.
     */
    private var seq = 0L

    private fun endpoint(value: String): String {
        val uri = URI(if (value.startsWith("http://")) value else "http://$value")
        require(uri.scheme == "http" && uri.userInfo == null && uri.rawQuery == null && uri.fragment == null && uri.port in 1024..65535 && (uri.path.isNullOrEmpty() || uri.path == "/"))
        val host = InetAddress.getByName(uri.host)
        require(host is Inet4Address && host.isSiteLocalAddress)
        return "http://${host.hostAddress}:${uri.port}"
    }

    /**
     * Sends a GET when body is null and a JSON POST otherwise, and fails on any non-200 status or
     * a reply that is not a JSON object.
     */
    private fun request(base: String, path: String, body: Any? = null): JsonObject {
        val request = Request.Builder().url("$base$path").apply {
            if (body != null) post(Gson().toJson(body).toRequestBody("application/json".toMediaType()))
        }.build()
        // Uses a per-call copy of the shared client with a five-second call timeout, no redirects
        // and no proxy.
        Network.client.newBuilder().callTimeout(5, TimeUnit.SECONDS).followRedirects(false).proxy(Proxy.NO_PROXY).build().newCall(request).execute().use {
            require(it.code == 200)
            val source = it.body?.byteStream() ?: throw IllegalStateException()
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(2048)
            while (true) {
                val read = source.read(buffer)
                if (read < 0) break
                // The size is checked before each write, so a body of exactly 16,000 bytes passes
                // and one of 16,001 throws.
                require(output.size() + read <= 16_000)
                output.write(buffer, 0, read)
            }
            return JsonParser.parseString(output.toByteArray().toString(Charsets.UTF_8)).asJsonObject
        }
    }

    /**
     * PIN pairing: no fingerprint, so pairInternal expects a six-digit pin.
     */
    suspend fun pair(peer: RemotePeer, pin: String) = pairInternal(peer.address, pin)

    /**
     * Polls the link's addresses every 700 ms for up to 60 seconds until one answers with the
     * expected key fingerprint.
     */
    suspend fun pairQr(link: RemotePairLink, expectedOwner: String? = null) = withContext(Dispatchers.IO) {
        // The owner is captured here so that a change of account during the scan stops it with an
        // error instead of pairing under another account.
        val sessionOwner = (context.applicationContext as KbeApp).workspace.files.id
        withTimeout(60_000) {
            while (true) {
                currentCoroutineContext().ensureActive()
                check((context.applicationContext as KbeApp).workspace.files.id == sessionOwner) { "Le compte du téléphone a changé. Scannez de nouveau le QR code." }
                var found: String? = null
                // The first address whose public-key hash matches wins, along with its owner hash
                // when expectedOwner is given; cancellation is rethrown so the timeout and caller
                // cancellation still work.
                for (item in link.addresses) try {
                    val value = endpoint(item)
                    val hello = request(value, "/pair")
                    if (cloudHash(hello.get("publicKey").asString) == link.fingerprint) {
                        if (expectedOwner != null) require(hello.get("ownerHash")?.asString == cloudHash(expectedOwner))
                        found = item
                        break
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Addresses that fail or don't match are skipped.
                }
                if (found != null) {
                    // The hello and checks run again inside pairInternal, under the mutex, before
                    // anything is stored.
                    pairInternal(found, link.token, link.fingerprint, expectedOwner)
                    return@withTimeout
                }
                delay(700)
            }
        }
    }

    /**
     * Pairing requires the current profile to exist and not be a child profile.
     */
    private suspend fun pairInternal(address: String, pin: String, fingerprint: String? = null, expectedOwner: String? = null) = withContext(Dispatchers.IO) {
        mutex.withLock {
        val app = context.applicationContext as KbeApp
        val owner = app.workspace.files.id
        val profileId = app.workspace.settings.flow.first().profile
        val profile = app.workspace.database.profiles().firstOrNull { it.id == profileId }
        require(profile != null && !profile.child)
        if (fingerprint == null) {
            require(pin.matches(Regex("[0-9]{6}")))
        } else {
            require(pin.matches(Regex("[A-Za-z0-9_-]{43}")))
        }
        val base = endpoint(address)
        val hello = request(base, "/pair")
        if (fingerprint != null) require(cloudHash(hello.get("publicKey").asString) == fingerprint)
        if (expectedOwner != null) require(hello.get("ownerHash")?.asString == cloudHash(expectedOwner))
        // Uses a fresh key pair and a shared secret from the TV's public key and nonce. The client
        // proves the pin with a MAC over "pair|pin|publicKey|nonce", and the TV's proof over
        // "paired|session|nonce" must match.
        val key = RemoteCrypto.pairKey()
        val clientPublic = RemoteCrypto.encode(key.public.encoded)
        val nonce = hello.get("nonce").asString
        val shared = RemoteCrypto.shared(key.private, hello.get("publicKey").asString, nonce)
        val paired = request(base, "/pair", mapOf("publicKey" to clientPublic, "method" to if (fingerprint == null) "pin" else "qr", "proof" to RemoteCrypto.mac(shared, "pair|$pin|$clientPublic|$nonce")))
        val session = paired.get("session").asString
        require(RemoteCrypto.equal(paired.get("proof").asString, RemoteCrypto.mac(shared, "paired|$session|$nonce")))
        // The owner is checked again after the network round trips so the record is never tagged
        // with an account that is no longer active.
        check(app.workspace.files.id == owner) { "Le compte du téléphone a changé." }
        val peer = JsonObject().apply { addProperty("base", base); addProperty("session", session); addProperty("key", RemoteCrypto.encode(shared)); addProperty("owner", owner); addProperty("name", hello.get("name")?.asString?.take(80) ?: "TV associée") }
        // Re-pairing the same base for the same owner replaces its record. With eight other peers
        // for that owner a new base is refused, and storePeers caps the total at 32.
        val peers = privatePeers().filterNot { it.get("owner")?.asString == owner && it.get("base")?.asString == base }
        require(peers.count { it.get("owner")?.asString == owner } < 8)
        storePeers(peers + peer)
        // The selection is stored as cloudHash(session), the same value peers() exposes as the
        // RemotePeer id.
        preferences.edit().putString("selected_peer", cloudHash(session)).apply()
        seq = 0
        // The raw secret is zeroed once it has been encoded into the stored record.
        shared.fill(0)
        }
    }

    /**
     * Falls back to the older single "peer" entry; any failure to open or parse yields an empty
     * list, so a damaged store reads as no pairings.
     */
    private fun privatePeers(): List<JsonObject> = try {
        preferences.getString("peers_v2", null)?.let { JsonParser.parseString(secrets.open(it)).asJsonArray.map(JsonElement::getAsJsonObject) }
            ?: preferences.getString("peer", null)?.let { listOf(JsonParser.parseString(secrets.open(it)).asJsonObject) }
            ?: emptyList()
    } catch (_: Throwable) { emptyList() }

    private fun storePeers(peers: List<JsonObject>) {
        require(peers.size <= 32)
        // commit is synchronous, so a failed write throws here; it also drops the older "peer"
        // entry so the fallback no longer applies.
        check(preferences.edit().putString("peers_v2", secrets.seal(Gson().toJson(peers))).remove("peer").commit())
    }

    /**
     * Only records of the current owner are shown, each identified by the hash of its session.
     */
    fun peers() = privatePeers().filter { it.get("owner")?.asString == (context.applicationContext as KbeApp).workspace.files.id }.map { RemotePeer(cloudHash(it.get("session").asString), it.get("name")?.asString ?: "TV associée") }
    fun paired() = peers().isNotEmpty()
    /**
     * Keeps the stored selection while it still names a visible peer, otherwise uses the first
     * peer, or "" when there is none.
     */
    fun selectedPeer() = preferences.getString("selected_peer", "").orEmpty().takeIf { selected -> peers().any { it.id == selected } } ?: peers().firstOrNull()?.id.orEmpty()
    fun selectPeer(id: String) { require(peers().any { it.id == id }); preferences.edit().putString("selected_peer", id).apply() }

    /**
     * Removes only the current owner's record whose session hash equals the selection, then clears
     * the selection.
     */
    fun forget() {
        val selected = selectedPeer()
        val owner = (context.applicationContext as KbeApp).workspace.files.id
        val peers = privatePeers().filterNot { it.get("owner")?.asString == owner && cloudHash(it.get("session").asString) == selected }
        storePeers(peers)
        preferences.edit().remove("selected_peer").apply()
        seq = 0
    }

    suspend fun command(action: String, value: String? = null, peerId: String? = null) = withContext(Dispatchers.IO) {
        mutex.withLock {
        val selected = peerId ?: selectedPeer()
        val app = context.applicationContext as KbeApp
        val owner = app.workspace.files.id
        // Zero matches or several matches both end in the "Associez une TV." error.
        val peer = privatePeers().filter { it.get("owner")?.asString == owner && cloudHash(it.get("session").asString) == selected }.singleOrNull() ?: error("Associez une TV.")
        require(peer.get("owner").asString == app.workspace.files.id)
        val profileId = app.workspace.settings.flow.first().profile
        val profile = app.workspace.database.profiles().firstOrNull { it.id == profileId }
        require(profile != null && !profile.child)
        val base = endpoint(peer.get("base").asString); val session = peer.get("session").asString
        val hello = request(base, "/session/$session/hello"); val boot = hello.get("boot").asString
        // For example, a local seq of 3 and a lastSequence of 10 give 11, while a local 12 and a
        // TV value of 10 give 13.
        seq = maxOf(seq, hello.get("lastSequence").asLong) + 1
        // The key also depends on the boot value, so each TV restart gives a new transport key.
        val key = RemoteCrypto.transport(RemoteCrypto.decode(peer.get("key").asString), session, boot)
        val plain = Gson().toJson(mapOf("seq" to seq, "action" to action, "value" to value))
        val response = request(base, "/session/$session/command", RemoteCrypto.encrypt(key, session + boot, plain))
        // The key is zeroed even when decryption or parsing throws.
        try { JsonParser.parseString(RemoteCrypto.decrypt(key, session + boot, response.get("iv").asString, response.get("body").asString)).asJsonObject } finally { key.fill(0) }
        }
    }

    /**
     * The TV's status reply read as the phone remote's state; the TV counts as connected when it
     * reports itself ready.
     */
    suspend fun command(peerId: String, command: RemoteCommand): PhoneRemoteState =
        command(command.action, command.value, peerId).let { reply ->
            Gson().fromJson(reply, PhoneRemoteState::class.java).copy(connected = reply.get("ready")?.asBoolean == true)
        }

    /**
     * With no paired TV, selectedPeer returns "", so the command fails with the pairing error.
     */
    suspend fun state(): PhoneRemoteState = command(selectedPeer(), RemoteCommand("status"))
}
