package com.teltalia.remote

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.teltalia.KbeApp
import com.teltalia.TvApprovalActivity
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.sync.AccountSyncTest.Companion.PASSWORD
import com.teltalia.sync.Screen
import com.teltalia.sync.TvLoginClient
import com.teltalia.sync.TvLoginExpired
import com.teltalia.sync.TvLoginLink
import com.teltalia.ui.runLoginPolling
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStub
import stubs.CloudServer

/** J32 TV sign-in by QR through TvApprovalActivity, and the remote / transfer rules J33 and J34 rest on. */
@RunWith(RobolectricTestRunner::class)
class RemoteJobsTest {
    /**
     * Screen reads and clicks through this empty compose rule, so the activities started by
     * Robolectric in these tests are what it sees.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val screen = Screen(rule)

    companion object {
        // Shared by every test in the class; it is started in up and closed in down.
        lateinit var cloud: CloudServer

        @BeforeClass @JvmStatic fun up() {
            cloud = (CloudServer(mapOf("tv@example.org" to PASSWORD)).start() as CloudServer).serveTheApp()
        }

        @AfterClass @JvmStatic fun down() = cloud.close()
    }

    private val app get() = ApplicationProvider.getApplicationContext<KbeApp>()

    @Test
    fun j32TvSignInByQr() {
        // The key store stub is installed before the login and before the source key is read.
        AndroidKeyStoreStub.install()
        runBlocking { app.accounts.login("tv@example.org", PASSWORD) }
        val owner = app.accounts.owner!!
        // A copy is taken so the final comparison does not depend on the array held by the
        // accounts object, which the logout may clear.
        val key = app.accounts.sourceKey(owner)!!.copyOf()
        // The TV asks for a code; its QR carries the link the phone opens.
        val client = TvLoginClient()
        val request = runBlocking { client.create() }
        val approval = Robolectric.buildActivity(TvApprovalActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(request.link.url))).setup()
        // The activity shows the code in groups of three separated by spaces, so "123456" must
        // appear as "123 456".
        assertTrue(screen.shows(request.code.chunked(3).joinToString(" ")))
        screen.click("Autoriser cette TV")
        assertTrue(screen.shows("Téléviseur autorisé. Il se connecte à votre compte."))
        // The approval activity is torn down before the logout, so nothing of it stays alive
        // during polling.
        approval.pause().stop().destroy()
        // The TV is a fresh device: nothing of the phone's account stays.
        runBlocking { app.accounts.logout() }
        // commit writes synchronously, so the preferences are already empty when polling starts.
        app.getSharedPreferences("kbe_accounts", 0).edit().clear().commit()
        var connected = false
        runBlocking {
            // Polling is capped at 20 s, so a request that is never granted fails the test instead
            // of hanging it.
            withTimeout(20_000) {
                // The lambda held in the third state is what sets connected; the test only relies
                // on it being called once the login arrives.
                runLoginPolling(request.deadline, true, app, mutableStateOf(request), mutableIntStateOf(300),
                    mutableStateOf({ connected = true }), client, mutableStateOf(""))
            }
        }
        assertTrue(connected)
        // On the wiped device the same owner comes back, with a source key equal byte for byte to
        // the copy taken before the logout.
        assertEquals(owner, app.accounts.owner)
        assertArrayEquals(key, app.accounts.sourceKey(owner))
        assertTrue(app.accounts.status.value.sourcesUnlocked)
    }

    @Test
    fun loginAndPairingLinks() {
        // A random id and a 32-byte key holding 0 to 31 must survive a round trip through the
        // link's URL.
        val login = TvLoginLink(UUID.randomUUID().toString(), ByteArray(32) { it.toByte() })
        val parsed = TvLoginLink.parse(Uri.parse(login.url))!!
        assertEquals(login.id, parsed.id)
        assertArrayEquals(login.key, parsed.key)
        // The host is swapped, the last character is dropped, or the id gets an "x" prefix; parse
        // must return null for each.
        for (bad in listOf(login.url.replace("app.example", "evil.example"), login.url.dropLast(1), login.url.replace("id=", "id=x")))
            assertNull(TvLoginLink.parse(Uri.parse(bad)))
        // The TV's QR joins the login and the remote pairing; both read back.
        val token = "A".repeat(43)
        val pair = RemotePairLink(listOf("192.168.1.20:38500"), token, "f".repeat(64), "Salon", login)
        val both = RemotePairLink.parse(Uri.parse(pair.url))!!
        assertEquals(listOf("192.168.1.20:38500"), both.addresses)
        assertEquals(login.id, both.login?.id)
        // Without the login part, the pairing link still parses and keeps its token.
        assertEquals(token, RemotePairLink.parse(Uri.parse(pair.copy(login = null).url))!!.token)
        // Only private IPv4 receivers in canonical form.
        for (address in listOf("8.8.8.8:38500", "127.0.0.1:38500", "192.168.001.20:38500", "192.168.1.20:80"))
            assertNull(RemotePairLink.parse(Uri.parse(pair.copy(addresses = listOf(address)).url)))
        // An expired or withdrawn login request is refused, by the TV itself and by the server.
        val client = TvLoginClient()
        val request = runBlocking { client.create() }
        // A deadline of 0 makes the client refuse on its own, before any server answer counts.
        assertTrue(runCatching { runBlocking { client.poll(request.copy(deadline = 0)) } }.exceptionOrNull() is TvLoginExpired)
        // After cancel, polling the unchanged request is refused by the server.
        runBlocking { client.cancel(request) }
        assertTrue(runCatching { runBlocking { client.poll(request) } }.exceptionOrNull() is TvLoginExpired)
    }

    /**
     * Sends a POST with a JSON body when one is given, otherwise a GET. It returns the status
     * code, plus the parsed object only for 200; use closes the response in both cases.
     */
    private fun call(port: Int, path: String, body: Any? = null): Pair<Int, JsonObject?> {
        val request = Request.Builder().url("http://127.0.0.1:$port$path")
            .apply { if (body != null) post(Gson().toJson(body).toRequestBody("application/json".toMediaType())) }.build()
        OkHttpClient().newCall(request).execute().use {
            return it.code to (if (it.code == 200) JsonParser.parseString(it.body!!.string()).asJsonObject else null)
        }
    }

    /** The TV receiver's protocol as a phone speaks it: PIN pairing, then encrypted, numbered commands. */
    @Test
    fun receiverPairingAndCommands() {
        AndroidKeyStoreStub.install()
        val receiver = app.remoteReceiver
        val seen = mutableListOf<String>()
        // The handler records each action as "action@account", and its map is what the phone later
        // decrypts as the reply.
        receiver.attachHandler { action, _, account -> seen += "$action@$account"; mapOf("ready" to true, "title" to "Le Film") }
        receiver.owner("owner-a")
        receiver.pairingCode()
        // The port is read from the receiver's preferences after pairingCode, so a port must
        // already be stored there by then.
        val port = app.getSharedPreferences("tv_remote_v1", 0).getInt("port", 0)
        // A single pairing attempt. GET /pair yields the nonce and the receiver's public key, and
        // a refusal returns 403 at once. The phone derives a shared secret with a fresh key pair
        // and proves the PIN by a MAC over "pair|pin|myKey|nonce". A reply without a session is
        // returned as it is. Otherwise the receiver's proof over "paired|session|nonce" must match
        // before the session and the encoded shared secret are returned.
        fun offer(pin: String, spoil: Boolean = false): Pair<Int, JsonObject?> {
            val hello = call(port, "/pair").second ?: return 403 to null
            val key = RemoteCrypto.pairKey()
            val mine = RemoteCrypto.encode(key.public.encoded)
            val nonce = hello["nonce"].asString
            val shared = RemoteCrypto.shared(key.private, hello["publicKey"].asString, nonce)
            val answer = call(port, "/pair", mapOf("publicKey" to mine, "method" to "pin", "proof" to RemoteCrypto.mac(shared, "pair|$pin|$mine|$nonce")))
            val session = answer.second?.get("session")?.asString ?: return answer
            assertTrue(RemoteCrypto.equal(answer.second!!["proof"].asString, RemoteCrypto.mac(shared, "paired|$session|$nonce")))
            return 200 to JsonObject().apply { addProperty("session", session); addProperty("key", RemoteCrypto.encode(shared)) }
        }
        // A wrong PIN is refused before the right one is tried.
        assertEquals(403, offer("000000").first)
        val pin = receiver.state.value.code
        val pairing = offer(pin).second!!
        // The PIN is spent once used.
        assertEquals(403, call(port, "/pair").first)
        val session = pairing["session"].asString
        // The boot value from hello enters the transport key along with the shared secret and the
        // session, so both sides derive the same key.
        val boot = call(port, "/session/$session/hello").second!!["boot"].asString
        val transport = RemoteCrypto.transport(RemoteCrypto.decode(pairing["key"].asString), session, boot)
        // Each command is a JSON object with a sequence number and an action, encrypted with the
        // same session + boot string that decrypt is given.
        fun send(seq: Long, action: String) = call(port, "/session/$session/command",
            RemoteCrypto.encrypt(transport, session + boot, Gson().toJson(mapOf("seq" to seq, "action" to action))))
        val reply = send(1, "volumeUp").second!!
        assertEquals("Le Film", JsonParser.parseString(RemoteCrypto.decrypt(transport, session + boot, reply["iv"].asString, reply["body"].asString)).asJsonObject["title"].asString)
        assertEquals(listOf("volumeUp@owner-a"), seen)
        // A replayed number, an unknown action: refused.
        assertEquals(403, send(1, "volumeUp").first)
        assertEquals(403, send(2, "format").first)
        assertEquals(1, seen.size)
        // Six wrong PINs close pairing, even for the right one after.
        receiver.pairingCode()
        repeat(6) { assertEquals(403, offer("000000").first) }
        assertEquals(403, offer(receiver.state.value.code).first)
        // Another account on the TV drops the phones paired before.
        receiver.owner("owner-b")
        // Sequence 3 has not been used before, so the 403 comes from the owner change alone.
        assertEquals(403, send(3, "status").first)
        receiver.stop()
    }

    /** Continue on TV: the phone's sender against the TV's transfer state machine. */
    @Test
    fun transferStates() = runTest {
        val started = mutableListOf<Pair<String, Long>>()
        val stopped = mutableListOf<Long>()
        // The receiver reports "owner-a" and "main". prepare maps every reference to Media m1,
        // start records the media and position and returns 7 as the playback id, and playing is
        // true only for id 7.
        val tv = TransferReceiver(backgroundScope, { "owner-a" }, { "main" },
            prepare = { Media("m1", "s1", it.media.remoteId, it.media.kind, "Le Film") },
            start = { media, position, _ -> started += media.id to position; 7L },
            stop = { stopped += it }, playing = { it == 7L }, failed = { false }, safeToResume = { true })
        // Each sender call goes straight to tv.command as owner "owner-a", and the result is
        // turned into JSON as if it had crossed the network.
        val sender = TransferSender { type, payload, _ -> Gson().toJsonTree(tv.command(type, payload, "owner-a")).asJsonObject }
        // Of the two numbers, 600_000 is the one start receives, as the next assertions show.
        val request = TransferRequest(UUID.randomUUID().toString(), "main", TransferReference("a".repeat(64), "42", MediaKind.MOVIE), 600_000, 5_400_000)
        var localStopped = false
        val outcome = sender.transfer(request, "tv") { localStopped = true }
        assertTrue(outcome.success && outcome.stopped && localStopped)
        assertEquals(listOf("m1" to 600_000L), started)
        // Taking it back stops the TV's playback and confirms the phone may resume.
        assertTrue(sender.cancelAndConfirm(request.id, "tv"))
        assertEquals(listOf(7L), stopped)
        // Another profile on the TV: refused before the phone stops.
        localStopped = false
        // The receiver answers "main", but this request carries profile "kid", so it is refused
        // and the local stop callback never runs.
        val refused = sender.transfer(request.copy(id = UUID.randomUUID().toString(), profileId = "kid"), "tv") { localStopped = true }
        assertFalse(refused.success || refused.stopped || localStopped)
        // A TV that never confirms: the wait ends in false, not in an exception.
        val silent = TransferSender { _, payload, _ -> JsonObject().apply { addProperty("id", payload); addProperty("phase", "cancelling") } }
        assertFalse(silent.cancelAndConfirm(request.id, "tv"))
    }
}
