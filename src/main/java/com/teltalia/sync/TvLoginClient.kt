/*
 * Pairs a TV with a phone account through one JSON POST endpoint, where each request's "action"
 * field picks the server operation. The TV calls create to get a six-digit code, then calls poll
 * until a sealed payload appears or the local deadline passes, and may call cancel to stop. The
 * phone receives the same link, calls info, then approve, which seals the owner, token hash and
 * source key under the link key and posts them with "complete". Poll opens that payload with the
 * same key and the same context string, so both sides must keep them identical.
 */
package com.teltalia.sync

import android.os.Build
import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.teltalia.data.Network
import com.teltalia.domain.SourceFailure
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The 35-second callTimeout covers the whole exchange, body reading included; newBuilder keeps the
 * connection pool of Network.client.
 */
class TvLoginClient(
    // The system property "kbe.tvlogin.url" points the tv-login function elsewhere (tests, local runs).
    private val endpoint: String = System.getProperty("kbe.tvlogin.url") ?: "https://project.example/functions/v1/tv-login",
    private val client: OkHttpClient =
        Network.client.newBuilder().callTimeout(35, TimeUnit.SECONDS).build()
) {
    private val gson = Gson()

    /**
     * Maps HTTP statuses to exceptions, reads at most 16384 characters and parses a JSON object;
     * each resume is guarded by isActive so the continuation resumes at most once.
     */
    private suspend fun call(
        body: Map<String, Any>,
        session: CloudSession? = null
    ): JsonObject = suspendCancellableCoroutine { cont ->
        val requestBuilder = Request.Builder()
            .url(endpoint)
            .header("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
        // Only the phone-side calls pass a session; create, poll and cancel rely on pollProof
        // instead.
        if (session != null) {
            requestBuilder.header("Authorization", "Bearer ${session.accessToken}")
        }
        requestBuilder.post(
            gson.toJson(body).toRequestBody("application/json".toMediaType())
        )
        val call = client.newCall(requestBuilder.build())
        // Cancelling the coroutine cancels the HTTP call, which then reaches onFailure, where
        // isActive is already false.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The underlying IOException is replaced by a user-facing message.
                if (cont.isActive) {
                    cont.resumeWithException(
                        SourceFailure("Connexion indisponible. Vérifiez le réseau puis réessayez.")
                    )
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    try {
                        when {
                            // A 401 becomes TvLoginUnauthorized so authenticatedCall can retry it
                            // once.
                            response.code == 401 -> throw TvLoginUnauthorized()
                            response.code == 410 -> throw TvLoginExpired()
                            response.code == 429 ->
                                throw SourceFailure("Trop de demandes de connexion. Réessayez dans quelques minutes.")
                            !response.isSuccessful ->
                                throw SourceFailure("Le service de connexion TV est temporairement indisponible. Réessayez dans un instant.")
                        }
                        val reader = response.body?.charStream()
                            ?: error("Empty response")
                        // Bodies longer than 16384 characters are rejected.
                        val buffer = CharArray(16385)
                        var length = 0
                        while (length < buffer.size) {
                            val read = reader.read(buffer, length, buffer.size - length)
                            if (read < 0) break
                            length += read
                        }
                        require(length < buffer.size)
                        val text = String(buffer, 0, length)
                        // A non-JSON or non-object body throws here and is caught below.
                        if (cont.isActive) cont.resume(JsonParser.parseString(text).asJsonObject)
                    } catch (error: Exception) {
                        if (cont.isActive) cont.resumeWithException(error)
                    }
                }
            }
        })
    }

    /**
     * The poll proof is the id of a fresh key that is never kept, so only the proof string itself
     * travels.
     */
    suspend fun create(): TvLoginRequest {
        val link = TvLoginLink(
            id = UUID.randomUUID().toString(),
            key = SourceVault.newKey()
        )
        val pollProof = SourceVault.keyId(SourceVault.newKey())
        return try {
            val response = call(mapOf(
                "action" to "create",
                "id" to link.id,
                "pollProof" to pollProof,
                "approvalProof" to link.proof,
                "name" to "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(64)
            ))
            val code = response["code"].asString
            // The code must be exactly six digits; a missing field or any other value throws.
            require(code.matches(Regex("[0-9]{6}")))
            TvLoginRequest(
                link = link,
                pollProof = pollProof,
                code = code,
                deadline = SystemClock.elapsedRealtime() + 300_000L
            )
        } catch (error: Exception) {
            // On any failure the new link key is zeroed before the error propagates.
            link.key.fill(0)
            throw error
        }
    }

    suspend fun poll(request: TvLoginRequest): TvLoginApproval? {
        // Expiry is checked locally before any network request.
        if (SystemClock.elapsedRealtime() >= request.deadline) throw TvLoginExpired()
        val response = call(mapOf(
            "action" to "poll",
            "id" to request.link.id,
            "pollProof" to request.pollProof
        ))
        // No payload means not yet approved; null tells the caller to poll again.
        val payload = response.getAsJsonObject("payload") ?: return null
        val sealed = SealedValue(
            iv = payload["iv"].asString,
            ciphertext = payload["ciphertext"].asString,
            keyId = request.link.proof
        )
        // The context string must match the one approve seals with, including the link id.
        val clear = SourceVault.open(
            request.link.key,
            sealed,
            "kbe-tv-login-v1\n" + request.link.id
        )
        return try {
            gson.fromJson(String(clear, Charsets.UTF_8), TvLoginApproval::class.java)
                .also {
                    // The length bounds mirror what approve accepts, for example tokenHash between
                    // 20 and 512 characters.
                    require(
                        it.owner.length == 36 &&
                            it.tokenHash.length in 20..512 &&
                            it.sourceKey.length <= 64
                    )
                }
        } finally {
            // The decrypted bytes are zeroed whether parsing succeeds or throws.
            clear.fill(0)
        }
    }

    suspend fun cancel(request: TvLoginRequest) {
        // Any response body is discarded; only failures surface.
        call(mapOf(
            "action" to "cancel",
            "id" to request.link.id,
            "pollProof" to request.pollProof
        ))
    }

    private suspend fun session(accounts: CloudAccounts): CloudSession {
        var session = accounts.session() ?: throw SourceFailure(
            "Connectez d’abord votre compte sur ce téléphone, puis scannez de nouveau le QR code."
        )
        // A session expiring within the next 30 seconds is refreshed before use.
        if (session.expiresAt < System.currentTimeMillis() + 30_000L) {
            session = accounts.refresh(session)
        }
        // Throws if the session belongs to a different owner than the accounts.
        require(accounts.owner == session.ownerId)
        return session
    }

    private suspend fun authenticatedCall(
        body: Map<String, Any>,
        accounts: CloudAccounts
    ): JsonObject {
        // On a first 401 the account is rechecked, and a second 401 ends in SourceFailure.
        val first = session(accounts)
        try {
            return call(body, first)
        } catch (_: TvLoginUnauthorized) {
            // Retried once below with a fresh or refreshed session.
        }
        val current = accounts.session()
        // Aborts if the phone's account changed between the two attempts.
        if (current == null || accounts.owner != first.ownerId || current.ownerId != first.ownerId) {
            throw SourceFailure("Le compte du téléphone a changé. Scannez de nouveau le QR code.")
        }
        // If the stored token is still the one that failed, refresh it; otherwise something else
        // already replaced it, so use the current one.
        val refreshed = if (current.accessToken == first.accessToken) {
            accounts.refresh(first)
        } else current
        return try {
            call(body, refreshed)
        } catch (_: TvLoginUnauthorized) {
            throw SourceFailure("La session du téléphone n’est plus valide. Reconnectez ce compte puis réessayez.")
        }
    }

    suspend fun info(link: TvLoginLink, accounts: CloudAccounts): JsonObject =
        authenticatedCall(mapOf(
            "action" to "info",
            "id" to link.id,
            "approvalProof" to link.proof
        ), accounts)

    suspend fun approve(link: TvLoginLink, accounts: CloudAccounts) {
        val session = session(accounts)
        // A copy is taken so the finally block can zero it without touching the stored key.
        val sourceKey = accounts.sourceKey(session.ownerId)?.copyOf()
            ?: throw SourceFailure("Reconnectez votre compte sur le téléphone pour déverrouiller ses sources, puis recommencez.")
        try {
            val response = authenticatedCall(mapOf(
                "action" to "approve",
                "id" to link.id,
                "approvalProof" to link.proof
            ), accounts)
            // The server must echo the same owner, and the accounts must not have switched during
            // the call.
            require(
                response["owner"].asString == session.ownerId &&
                    accounts.owner == session.ownerId
            )
            val tokenHash = response["tokenHash"].asString
            require(tokenHash.length in 20..512)
            val secret = gson.toJson(
                TvLoginApproval(session.ownerId, tokenHash, SourceVault.encode(sourceKey))
            ).toByteArray(Charsets.UTF_8)
            val sealed = try {
                SourceVault.seal(
                    link.key,
                    secret,
                    "kbe-tv-login-v1\n" + link.id
                )
            } finally {
                // The plaintext JSON is zeroed whether sealing succeeds or throws.
                secret.fill(0)
            }
            // Completion posts only iv and ciphertext; the key stays with the link holders.
            authenticatedCall(mapOf(
                "action" to "complete",
                "id" to link.id,
                "approvalProof" to link.proof,
                "payload" to mapOf("iv" to sealed.iv, "ciphertext" to sealed.ciphertext)
            ), accounts)
        } finally {
            sourceKey.fill(0)
        }
    }

}
