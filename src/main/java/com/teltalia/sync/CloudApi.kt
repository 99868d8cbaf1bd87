/*
 * Wraps an HTTP account backend. Each public suspend method builds a path and an optional JSON
 * body, passes them to call, and maps the JSON reply into sessions, rows or account info. call
 * runs on the IO dispatcher and attaches the apikey header, plus a bearer token when a session is
 * given. It turns transport errors, unreadable replies and non-2xx statuses into SourceFailure
 * with French user messages. Login, device-token verification and refresh share session to build a
 * CloudSession, which the data calls require, and row reads are paged by revision.
 */
package com.teltalia.sync

import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.teltalia.data.LegacyTls
import com.teltalia.domain.SourceFailure
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class CloudApi(
    // The system property "kbe.cloud.url" points the account API elsewhere (tests, local runs).
    private val url: String = System.getProperty("kbe.cloud.url") ?: "https://cloud-project.example",
    private val key: String = "YOUR_SUPABASE_PUBLISHABLE_KEY",
    private val client: OkHttpClient = defaultClient(),
) {
    private val gson = Gson()

    init {
        require(url.startsWith("https://") || Regex("""http://127\.0\.0\.1:\d+""").matches(url))
    }

    /**
     * The method argument only matters when a body is present; with a null body the request stays
     * a GET.
     */
    suspend fun call(path: String, body: Any? = null, session: CloudSession? = null, method: String? = null): JsonElement = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url + path).header("apikey", key).apply {
                session?.let { header("Authorization", "Bearer ${it.accessToken}") }
                // A non-null body defaults to POST, which is why callers pass empty maps: they
                // send "{}" as a POST.
                if (body != null) this.method(method ?: "POST", gson.toJson(body).toRequestBody("application/json".toMediaType()))
            }.build()
        // Only IOException is converted here; the message tells the user local data stays
        // available.
        val response = try { client.newCall(request).execute() }
        catch (_: IOException) { throw SourceFailure("Compte inaccessible. Vos données locales restent disponibles.") }
        response.use {
            // Reads the body in chunks, refusing anything above 24 000 000 characters.
            val raw = it.body?.charStream()?.use { reader ->
                val text = StringBuilder()
                val buffer = CharArray(8192)
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    // Exceeding the limit throws IllegalArgumentException from require, which is
                    // not turned into SourceFailure.
                    require(text.length + read <= 24_000_000)
                    text.append(buffer, 0, read)
                }
                text.toString()
            }.orEmpty()
            // A blank or missing body becomes JsonNull, so a successful empty reply returns
            // JsonNull instead of failing.
            val value = try { if (raw.isBlank()) JsonNull.INSTANCE else JsonParser.parseString(raw) }
            catch (_: Exception) { throw SourceFailure("Réponse du compte invalide.") }
            if (!it.isSuccessful) {
                // error_code wins over code; a non-object body leaves an empty code, so only the
                // HTTP status decides.
                val code = if (value.isJsonObject) {
                    value.asJsonObject.get("error_code")?.asString ?: value.asJsonObject.get("code")?.asString
                } else {
                    ""
                }
                throw SourceFailure(
                    when {
                        code == "email_not_confirmed" ->
                            "Confirmez votre adresse e-mail avant de vous connecter."
                        code in listOf(
                            "over_email_send_rate_limit", "email_address_not_authorized",
                        ) -> "L’envoi des e-mails du compte doit être configuré par l’administrateur."
                        it.code in listOf(401, 403) || code == "invalid_credentials" ->
                            "Connexion expirée ou identifiants incorrects. Reconnectez votre compte."
                        it.code == 429 -> "Trop de demandes. Réessayez dans un instant."
                        else -> "Opération du compte refusée. Réessayez ultérieurement."
                    },
                )
            }
            value
        }
    }

    /**
     * Missing user, id or tokens make the Gson accessors throw. Expiry is stored in milliseconds:
     * with no expires_at, expires_in 3600 and a current time of 1,700,000,000 seconds, it becomes
     * 1,700,003,600,000.
     */
    private fun session(value: JsonElement): CloudSession {
        val root = value.asJsonObject; val user = root.getAsJsonObject("user")
        // The id must be 36 characters of lowercase hex and dashes, the textual UUID form.
        val id = user.get("id").asString; require(id.matches(Regex("[a-f0-9-]{36}")))
        return CloudSession(
            id, user.get("email")?.asString.orEmpty(),
            root.get("access_token").asString, root.get("refresh_token").asString,
            (root.get("expires_at")?.asLong ?: (System.currentTimeMillis() / 1000 + (root.get("expires_in")?.asLong ?: 3600))) * 1000,
        )
    }

    suspend fun login(email: String, password: String) = session(
        call("/auth/v1/token?grant_type=password", mapOf("email" to email.trim(), "password" to password)),
    )
    suspend fun verifyDeviceToken(hash: String): CloudSession {
        // Hashes outside 20 to 512 characters are rejected before any network call.
        require(hash.length in 20..512)
        return session(
            call("/auth/v1/verify", mapOf<String, Any?>("token_hash" to hash, "type" to "magiclink")),
        )
    }
    /**
     * The reply is ignored, so returning normally means only that the server accepted the request.
     */
    suspend fun signup(email: String, password: String) {
        require(password.length >= 12) { "Choisissez un mot de passe d’au moins 12 caractères." }
        call(
            "/auth/v1/signup?redirect_to=${URLEncoder.encode(
                "https://downloads.example/account", "UTF-8",
            )}",
            mapOf<String, Any>(
                "email" to email.trim(), "password" to password,
            ),
        )
    }
    /**
     * The refreshed session must have the same owner as the old one, otherwise require throws.
     */
    suspend fun refresh(old: CloudSession) = session(call("/auth/v1/token?grant_type=refresh_token", mapOf("refresh_token" to old.refreshToken))).also {
        require(it.ownerId == old.ownerId)
    }
    suspend fun recover(email: String) {
        call("/auth/v1/recover?redirect_to=${URLEncoder.encode("https://downloads.example/account", "UTF-8")}", mapOf("email" to email.trim()))
    }
    suspend fun logout(s: CloudSession) {
        // Sends the session's bearer token with an empty JSON body; the CloudSession object itself
        // is left unchanged.
        call("/auth/v1/logout?scope=local", emptyMap<String, String>(), s)
    }
    suspend fun initialize(s: CloudSession) = call("/rest/v1/rpc/kbe_sync_init", emptyMap<String, String>(), s)
    /**
     * Any failure, including a SourceFailure from call or a parse error, becomes one subscription
     * message, while cancellation is rethrown so coroutine cancellation still propagates.
     */
    suspend fun accountAccess(s: CloudSession) = try {
        AccountAccess.parse(call("/rest/v1/rpc/kbe_account_access", emptyMap<String, String>(), s), s.ownerId)
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) {
        throw SourceFailure("Les informations d’abonnement sont momentanément indisponibles.")
    }
    /**
     * The reply is mapped directly to SourceVaultInfo by Gson.
     */
    suspend fun setSourceVault(s: CloudSession, value: SealedValue, revision: Long): SourceVaultInfo =
        gson.fromJson(call("/rest/v1/rpc/kbe_source_vault_set", mapOf("envelope" to value, "expected_revision" to revision), s), SourceVaultInfo::class.java)
    /**
     * Fetches at most one non-deleted row and reports whether any came back.
     */
    suspend fun hasData(s: CloudSession) = call("/rest/v1/kbe_cloud_rows?select=collection&deleted=eq.false&limit=1", null, s).asJsonArray.size() > 0
    /**
     * Reads only profile rows, source rows and the settings preference row, oldest revision first,
     * capped at 100.
     */
    suspend fun bootstrap(s: CloudSession): List<CloudRow> = gson.fromJson(
        call("/rest/v1/kbe_cloud_rows?select=collection,profile_id,entity_id,payload,deleted,changed_ms,operation_id,revision&or=(collection.in.(profile,source),and(collection.eq.preference,entity_id.eq.settings))&deleted=eq.false&order=revision.asc&limit=100", null, s),
        Array<CloudRow>::class.java,
    ).toList()
    suspend fun push(s: CloudSession, changes: List<CloudChange>) {
        call("/rest/v1/rpc/kbe_sync_push", mapOf("changes" to changes), s)
    }
    /**
     * Returns up to 20 rows with revision strictly above cursor, in ascending order, so the last
     * row's revision can serve as the next cursor.
     */
    suspend fun pull(s: CloudSession, cursor: Long): List<CloudRow> = gson.fromJson(
        call("/rest/v1/kbe_cloud_rows?select=collection,profile_id,entity_id,payload,deleted,changed_ms,operation_id,revision&revision=gt.$cursor&order=revision.asc&limit=20", null, s),
        Array<CloudRow>::class.java,
    ).toList()
}

/**
 * Below Android N, LegacyTls configures the builder. Every call gets a 12-second total timeout,
 * and a timeout reaches call as an IOException.
 */
private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
    .apply { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) LegacyTls.configure(this) }
    .callTimeout(12, TimeUnit.SECONDS).build()
