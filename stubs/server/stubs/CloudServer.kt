// Stand-in for the cloud account and sync API (Supabase-style: /auth/v1, /rest/v1 rows and rpc) and its
// tv-login function (/functions/v1/tv-login). Answers are computed from the accounts it is given or that sign
// up, and from what the app pushes. Account access always answers unpaid (plan "none"). Tests and start run only.
package stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class CloudServer(
    accounts: Map<String, String> = emptyMap(),
    private val key: String = "YOUR_SUPABASE_PUBLISHABLE_KEY",
) : StubServer() {
    /** Point the app at this server: system properties "kbe.cloud.url" and "kbe.tvlogin.url". */
    val tvLogin: String get() = "$base/functions/v1/tv-login"

    /** Points the app's cloud and tv-login settings at this server. */
    fun serveTheApp(): CloudServer = apply {
        System.setProperty("kbe.cloud.url", base)
        System.setProperty("kbe.tvlogin.url", tvLogin)
    }

    class Account(val id: String, val email: String, var password: String) {
        val salt = hex(random(32))
        var vault: JsonObject? = null
        var vaultRevision = 0L
    }
    class Row(
        val owner: String, val collection: String, val profileId: String, val entityId: String, val payload: JsonElement,
        val deleted: Boolean, val changedMs: Long, val operationId: String, val revision: Long,
    )
    private class Login(
        val id: String, val pollProof: String, val approvalProof: String, val name: String, val code: String,
        val deadline: Long, var payload: JsonElement? = null,
    )

    private val lock = Any()
    val users = mutableMapOf<String, Account>()
    private val accessTokens = mutableMapOf<String, Pair<String, Long>>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val tokenHashes = mutableMapOf<String, String>()
    private val logins = mutableMapOf<String, Login>()
    val rows = mutableListOf<Row>()
    /** E-mails the app asked a password-recovery link for. */
    val recoveries = mutableListOf<String>()
    private var revision = 0L

    init {
        accounts.forEach { (email, password) -> users[email.lowercase()] = Account(UUID.randomUUID().toString(), email, password) }
    }

    override fun handle(exchange: HttpExchange): Unit = synchronized(lock) {
        if (exchange.requestHeaders.getFirst("apikey") != key) return error(exchange, 401, "no_api_key")
        val path = exchange.requestURI.rawPath
        val text = if (exchange.requestMethod == "POST") body(exchange) else ""
        val input = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        when {
            path == "/functions/v1/tv-login" -> tvLogin(exchange, input)
            path.startsWith("/auth/v1/") -> auth(exchange, path.removePrefix("/auth/v1/"), input)
            path.startsWith("/rest/v1/") -> {
                val owner = bearer(exchange) ?: return error(exchange, 401, "bad_jwt")
                if (path.startsWith("/rest/v1/rpc/")) rpc(exchange, path.removePrefix("/rest/v1/rpc/"), owner, input)
                else if (path == "/rest/v1/kbe_cloud_rows" && exchange.requestMethod == "GET") json(exchange, select(owner, query(exchange)))
                else send(exchange, 404, ByteArray(0))
            }
            else -> send(exchange, 404, ByteArray(0))
        }
    }

    private fun error(exchange: HttpExchange, status: Int, code: String) =
        json(exchange, mapOf("error_code" to code, "msg" to code), status)

    /** The owner id of a live access token, or null. */
    private fun bearer(exchange: HttpExchange): String? {
        // Access tokens here are random strings looked up in a map, unlike Supabase, which issues
        // signed JWTs whose claims a client can decode.
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val (owner, expires) = accessTokens[token] ?: return null
        return owner.takeIf { expires > System.currentTimeMillis() }
    }

    private fun session(account: Account): Map<String, Any> {
        val access = token(); val refresh = token()
        accessTokens[access] = account.id to System.currentTimeMillis() + 3_600_000
        refreshTokens[refresh] = account.id
        return mapOf("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer", "expires_in" to 3600,
            "user" to mapOf("id" to account.id, "email" to account.email))
    }

    private fun byId(id: String?) = users.values.firstOrNull { it.id == id }

    private fun auth(exchange: HttpExchange, action: String, input: JsonObject) {
        val q = query(exchange)
        val email = input.get("email")?.asString?.trim()?.lowercase().orEmpty()
        when {
            action == "token" && q["grant_type"] == "password" -> {
                val account = users[email]?.takeIf { it.password == input.get("password")?.asString }
                    ?: return error(exchange, 400, "invalid_credentials")
                json(exchange, session(account))
            }
            action == "token" && q["grant_type"] == "refresh_token" -> {
                val account = byId(refreshTokens.remove(input.get("refresh_token")?.asString))
                    ?: return error(exchange, 400, "refresh_token_not_found")
                json(exchange, session(account))
            }
            action == "verify" -> {
                // Only the "magiclink" type is verified here; Supabase's verify endpoint also
                // takes other types such as signup, recovery and invite.
                if (input.get("type")?.asString != "magiclink") return error(exchange, 400, "validation_failed")
                val account = byId(tokenHashes.remove(input.get("token_hash")?.asString)) ?: return error(exchange, 403, "otp_expired")
                json(exchange, session(account))
            }
            action == "signup" -> {
                val password = input.get("password")?.asString.orEmpty()
                // Signup here needs at least 12 characters, where Supabase's minimum is
                // configurable. It answers an empty object and asks for no e-mail confirmation, so
                // the account can sign in at once. Supabase returns the user instead. A repeated
                // e-mail keeps the existing account and its password unchanged.
                if (email.isBlank() || password.length < 12) return error(exchange, 422, "weak_password")
                users.getOrPut(email) { Account(UUID.randomUUID().toString(), input.get("email").asString.trim(), password) }
                json(exchange, emptyMap<String, Any>())
            }
            // Nothing is sent: the e-mail, known or not, is only recorded for tests to read,
            // whereas Supabase mails a recovery link.
            action == "recover" -> { recoveries += email; json(exchange, emptyMap<String, Any>()) }
            action == "logout" -> {
                // Only the presented access token stops working; refresh tokens from the same
                // session stay usable, whereas Supabase's logout revokes the session's refresh
                // tokens.
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(accessTokens::remove)
                send(exchange, 204, ByteArray(0))
            }
            else -> send(exchange, 404, ByteArray(0))
        }
    }

    private fun rpc(exchange: HttpExchange, name: String, owner: String, input: JsonObject) {
        val account = byId(owner) ?: return error(exchange, 401, "bad_jwt")
        when (name) {
            "kbe_sync_init" -> json(exchange, buildMap<String, Any> {
                put("vaultSalt", account.salt)
                put("vaultRevision", account.vaultRevision)
                account.vault?.let { put("sourceVault", it) }
            })
            "kbe_source_vault_set" -> {
                // Compare-and-set on the revision the app last saw.
                if (input.get("expected_revision")?.asLong != account.vaultRevision) return error(exchange, 409, "vault_conflict")
                account.vault = input.getAsJsonObject("envelope")
                account.vaultRevision++
                json(exchange, mapOf("envelope" to account.vault, "revision" to account.vaultRevision))
            }
            "kbe_sync_push" -> {
                var accepted = 0
                input.getAsJsonArray("changes").map { it.asJsonObject }.forEach { c ->
                    val collection = c.get("collection").asString; val profile = c.get("profileId").asString; val entity = c.get("entityId").asString
                    val changed = c.get("changedMs").asLong; val operation = c.get("operationId").asString
                    val current = rows.firstOrNull { it.owner == owner && it.collection == collection && it.profileId == profile && it.entityId == entity }
                    // Last writer wins by (changedMs, operationId); an older change is dropped.
                    if (current != null && (current.changedMs > changed || current.changedMs == changed && current.operationId >= operation)) return@forEach
                    current?.let(rows::remove)
                    rows += Row(owner, collection, profile, entity, c.get("payload") ?: JsonObject(), c.get("deleted")?.asBoolean == true, changed, operation, ++revision)
                    accepted++
                }
                json(exchange, mapOf("accepted" to accepted, "revision" to revision))
            }
            // Billing is not served here: every account is unpaid.
            "kbe_account_access" -> json(exchange, mapOf(
                "schemaVersion" to 1, "ownerId" to owner, "plan" to "none", "source" to "none", "isOwner" to false,
                "mobileAccess" to false, "desktopAccess" to false, "verifiedAtMs" to System.currentTimeMillis(),
                "billingReady" to false, "enforcementEnabled" to true,
            ))
            else -> send(exchange, 404, ByteArray(0))
        }
    }

    /** The PostgREST filters the app uses: eq / gt / in, or(...) / and(...), select, order=revision.asc, limit. */
    private fun select(owner: String, q: Map<String, String>): List<Map<String, Any>> {
        // "order" is never read: rows always come back sorted by revision ascending, whatever
        // order the query asks for, unlike PostgREST, which honours it.
        val filters = q.filterKeys { it !in setOf("select", "order", "limit") }
        val columns = q["select"]?.split(',')
        return rows.filter { it.owner == owner }
            .filter { row -> filters.all { (name, value) -> if (name == "or" || name == "and") group(row, name, value.removeSurrounding("(", ")")) else test(row, name, value) } }
            .sortedBy { it.revision }
            .take(q["limit"]?.toIntOrNull() ?: Int.MAX_VALUE)
            .map { row -> fields(row).let { all -> if (columns == null) all else all.filterKeys { it in columns } } }
    }

    private fun fields(row: Row): Map<String, Any> = mapOf(
        "collection" to row.collection, "profile_id" to row.profileId, "entity_id" to row.entityId, "payload" to row.payload,
        "deleted" to row.deleted, "changed_ms" to row.changedMs, "operation_id" to row.operationId, "revision" to row.revision,
    )

    private fun group(row: Row, kind: String, inner: String): Boolean {
        val parts = split(inner).map { part ->
            when {
                part.startsWith("and(") -> group(row, "and", part.removePrefix("and(").removeSuffix(")"))
                part.startsWith("or(") -> group(row, "or", part.removePrefix("or(").removeSuffix(")"))
                else -> part.split('.', limit = 2).let { (name, value) -> test(row, name, value) }
            }
        }
        return if (kind == "and") parts.all { it } else parts.any { it }
    }

    /** Splits on commas outside parentheses. */
    private fun split(text: String): List<String> {
        val out = mutableListOf<String>(); var depth = 0; var start = 0
        text.forEachIndexed { i, c ->
            if (c == '(') depth++ else if (c == ')') depth-- else if (c == ',' && depth == 0) { out += text.substring(start, i); start = i + 1 }
        }
        return out + text.substring(start)
    }

    private fun test(row: Row, name: String, condition: String): Boolean {
        // A column name that a row does not have makes the condition false here, whereas PostgREST
        // answers an error for an unknown column.
        val actual = fields(row)[name]?.toString() ?: return false
        val (op, value) = condition.split('.', limit = 2)
        // Only eq, gt and in are understood; every other operator (lt, neq, not., is, like and so
        // on) is simply false, unlike PostgREST, which supports them.
        return when (op) {
            "eq" -> actual == value
            "gt" -> actual.toLong() > value.toLong()
            "in" -> actual in value.removeSurrounding("(", ")").split(',')
            else -> false
        }
    }

    private fun tvLogin(exchange: HttpExchange, input: JsonObject) {
        val id = input.get("id")?.asString.orEmpty()
        val login = logins[id]
        val now = System.currentTimeMillis()
        if (login != null && login.deadline <= now) { logins.remove(id); return send(exchange, 410, ByteArray(0)) }
        when (input.get("action")?.asString) {
            "create" -> {
                if (login != null || !Regex("[a-f0-9-]{36}").matches(id)) return send(exchange, 400, ByteArray(0))
                val code = (100_000 + SecureRandom().nextInt(900_000)).toString()
                logins[id] = Login(id, input.get("pollProof").asString, input.get("approvalProof").asString,
                    input.get("name")?.asString.orEmpty().take(64), code, now + 300_000)
                json(exchange, mapOf("code" to code))
            }
            "poll", "cancel" -> {
                if (login == null) return send(exchange, 410, ByteArray(0))
                if (login.pollProof != input.get("pollProof")?.asString) return send(exchange, 403, ByteArray(0))
                if (input.get("action").asString == "cancel") { logins.remove(id); return json(exchange, emptyMap<String, Any>()) }
                json(exchange, login.payload?.let { mapOf("payload" to it) } ?: emptyMap<String, Any>())
            }
            "info", "approve", "complete" -> {
                val owner = bearer(exchange) ?: return send(exchange, 401, ByteArray(0))
                if (login == null) return send(exchange, 410, ByteArray(0))
                if (login.approvalProof != input.get("approvalProof")?.asString) return send(exchange, 403, ByteArray(0))
                when (input.get("action").asString) {
                    "info" -> json(exchange, mapOf("name" to login.name, "code" to login.code))
                    "approve" -> {
                        // A one-time magic-link hash that signs the TV in as this owner at /auth/v1/verify.
                        val hash = token()
                        tokenHashes[hash] = owner
                        json(exchange, mapOf("owner" to owner, "tokenHash" to hash))
                    }
                    else -> { login.payload = input.getAsJsonObject("payload"); json(exchange, emptyMap<String, Any>()) }
                }
            }
            else -> send(exchange, 400, ByteArray(0))
        }
    }

    companion object {
        private fun random(size: Int) = ByteArray(size).also(SecureRandom()::nextBytes)
        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
        private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(random(32))
    }
}
