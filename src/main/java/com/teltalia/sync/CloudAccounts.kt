/*
 * Keeps the device's cloud account state: the sealed session and owner id in private
 * SharedPreferences, per-account workspace file names, the source-vault root key, and a cached
 * subscription-access snapshot. login and loginDevice obtain a session and a root key, then hand
 * off to acceptLogin, which assigns files, commits session and owner together, resets access state
 * and applies the cloud bootstrap. lock serializes login, loginDevice, refresh and logout, while
 * accessLock serializes refreshAccess. accessEpoch lets a login or logout invalidate an access
 * refresh already in flight. status and access publish the state as read-only StateFlows.
 */
package com.teltalia.sync

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.teltalia.data.CatalogDb
import com.teltalia.data.Repository
import com.teltalia.data.SecretStore
import com.teltalia.data.SettingsStore
import com.teltalia.data.Vault
import com.teltalia.domain.SourceFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * The stored "owner" preference decides who is signed in, and most methods compare against it
 * before reading or writing per-account data.
 */
class CloudAccounts(
    private val context: Context,
    val api: CloudApi = CloudApi(),
    private val vault: SecretStore = Vault(context),
) {
    private val prefs = context.getSharedPreferences("kbe_accounts", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val lock = Mutex()
    /**
     * In-memory cache of decoded root keys by owner id, filled by sourceKey and rememberKey and
     * cleared for the session's owner on logout.
     */
    private val sourceKeys = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    /**
     * Starts as connected whenever an owner is stored, with every other field at its default until
     * a login or update replaces it.
     */
    private val state = MutableStateFlow(AccountStatus(connected = prefs.contains("owner")))
    val status = state.asStateFlow()

    private val accessLock = Mutex()
    /**
     * Incremented by resetAccess on every login and logout, so a refreshAccess that captured an
     * older value stops publishing.
     */
    private val accessEpoch = java.util.concurrent.atomic.AtomicLong()
    private val accessState = MutableStateFlow(AccountAccessStatus())
    val access = accessState.asStateFlow()
    /**
     * Owner and elapsedRealtime of the last successful access fetch, used to throttle
     * refreshAccess to one fetch per 15 minutes.
     */
    private var accessCheckedOwner: String? = null
    private var accessCheckedElapsed = 0L

    val owner: String? get() = prefs.getString("owner", null)

    /**
     * Shows the sealed cached snapshot first when the displayed one belongs to someone else, then
     * fetches a fresh copy and caches it. Each write is dropped once the owner or epoch has
     * changed.
     */
    suspend fun refreshAccess(force: Boolean = false) = accessLock.withLock {
        withContext(Dispatchers.IO) {
            val id = owner ?: return@withContext
            val epoch = accessEpoch.get()
            val elapsed = android.os.SystemClock.elapsedRealtime()
            // 900_000 ms is 15 minutes. A fetch 10 minutes after the last one is skipped unless
            // forced, and a negative gap falls outside the range and fetches.
            if (!force && accessCheckedOwner == id && elapsed - accessCheckedElapsed in 0L until 900_000L) {
                return@withContext
            }
            // A missing, oversized (16 KiB of sealed text), unopenable or unparsable cache gives a
            // null snapshot with cached = false instead of an error.
            if (accessState.value.snapshot?.ownerId != id) {
                val cached = runCatching {
                    prefs.getString("${id}_access", null)?.let {
                        require(it.length < 16 * 1024)
                        AccountAccess.parse(JsonParser.parseString(vault.open(it)), id)
                    }
                }.getOrNull()
                if (isCurrent(id, epoch)) {
                    accessState.value = AccountAccessStatus(
                        snapshot = cached,
                        cached = cached != null,
                    )
                }
            }
            if (!isCurrent(id, epoch)) return@withContext
            // Clears any earlier error before the network call, so a stale message is not shown
            // beside the spinner.
            accessState.value = accessState.value.copy(refreshing = true, error = "")
            try {
                var current = session() ?: return@withContext
                if (current.ownerId != id) return@withContext
                // Renews the session when it expires within 60 seconds. For example, an expiresAt
                // 45 000 ms away is refreshed first.
                if (current.expiresAt < System.currentTimeMillis() + 60_000) {
                    current = refresh(current)
                }
                val fresh = api.accountAccess(current)
                if (!isCurrent(id, epoch)) return@withContext
                // commit writes synchronously, so the sealed cache is on disk before the fresh
                // snapshot is published.
                prefs.edit()
                    .putString("${id}_access", vault.seal(gson.toJson(fresh)))
                    .commit()
                if (!isCurrent(id, epoch)) return@withContext
                accessCheckedOwner = id
                accessCheckedElapsed = android.os.SystemClock.elapsedRealtime()
                // The check is repeated inside update, so a concurrent logout's reset is kept
                // instead of being overwritten.
                accessState.update {
                    if (isCurrent(id, epoch)) AccountAccessStatus(snapshot = fresh)
                    else it
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Any existing snapshot stays visible and is flagged as cached next to the
                // message.
                if (isCurrent(id, epoch)) {
                    accessState.value = accessState.value.copy(
                        refreshing = false,
                        error = "Informations d’abonnement indisponibles. Votre utilisation actuelle reste disponible.",
                        cached = accessState.value.snapshot != null,
                    )
                }
            } finally {
                // Also clears `refreshing` on the early returns for a missing or foreign session.
                if (isCurrent(id, epoch)) accessState.value = accessState.value.copy(refreshing = false)
            }
        }
    }

    /**
     * True only while the same owner is signed in and no login or logout has happened since the
     * epoch was read.
     */
    private fun isCurrent(id: String, epoch: Long) = owner == id && accessEpoch.get() == epoch

    /**
     * Clearing accessCheckedOwner makes the next refreshAccess fetch even if the 15-minute window
     * has not passed.
     */
    private fun resetAccess() {
        accessEpoch.incrementAndGet()
        accessCheckedOwner = null
        accessState.value = AccountAccessStatus()
    }

    /**
     * A guest defaults to "kbe.db" with an empty preferences prefix. An account defaults to
     * "account-<id>.db" and "<id>_" unless acceptLogin stored other names, such as adopted guest
     * files.
     */
    fun workspace(): WorkspaceFiles {
        val id = owner
        if (id == null) {
            return WorkspaceFiles(
                id = "guest",
                database = prefs.getString("guest_db", "kbe.db")!!,
                preferences = prefs.getString("guest_preferences", "")!!,
            )
        }
        return WorkspaceFiles(
            id = id,
            database = prefs.getString("${id}_db", "account-$id.db")!!,
            preferences = prefs.getString("${id}_preferences", "${id}_")!!,
        )
    }

    /**
     * Returns null when no session is stored or the stored one belongs to another owner. An
     * unreadable value becomes a SourceFailure asking to reconnect.
     */
    suspend fun session(): CloudSession? = withContext(Dispatchers.IO) {
        val current = prefs.getString("session", null) ?: return@withContext null
        try {
            val session = gson.fromJson(vault.open(current), CloudSession::class.java)
            session.takeIf { it.ownerId == owner }
        } catch (_: Exception) {
            throw SourceFailure("Session locale illisible. Reconnectez votre compte.")
        }
    }

    private fun saveSession(session: CloudSession) {
        prefs.edit().putString("session", vault.seal(gson.toJson(session))).commit()
    }

    /**
     * Answers only for the signed-in owner. It reads the cache first, then the sealed preference,
     * and a failed decode returns null without caching.
     */
    fun sourceKey(id: String): ByteArray? {
        if (owner != id) return null
        sourceKeys[id]?.let { return it }
        val current = prefs.getString("${id}_source_key", null) ?: return null
        return runCatching { SourceVault.decode(vault.open(current)!!) }.getOrNull()?.also {
            sourceKeys[id] = it
        }
    }

    /**
     * Persists the sealed encoding and caches the given array itself, which is why loginDevice
     * passes a copy.
     */
    internal fun rememberKey(owner: String, root: ByteArray) {
        prefs.edit().putString("${owner}_source_key", vault.seal(SourceVault.encode(root))).commit()
        sourceKeys[owner] = root
    }

    /**
     * Returns null when the server sends no salt or the stored envelope cannot be opened or
     * recovered. With no envelope on the server it uploads a new wrapped root.
     */
    private suspend fun unlockSources(
        current: CloudSession,
        password: String,
        initialization: com.google.gson.JsonObject,
    ): ByteArray? {
        val salt = initialization.get("vaultSalt")?.asString ?: return null
        val wrappingKey = SourceVault.derive(password, salt)
        try {
            val revision = initialization.get("vaultRevision")?.asLong ?: 0L
            val envelope = initialization.get("sourceVault")
                ?.takeIf { !it.isJsonNull }
                ?.let { gson.fromJson(it, SealedValue::class.java) }
            return if (envelope == null) {
                val root = SourceVault.newKey()
                val wrapped = SourceVault.wrap(root, wrappingKey, current.ownerId)
                // The kept key is the one inside the envelope the server returns, which is not
                // necessarily the freshly generated root.
                SourceVault.unwrap(
                    api.setSourceVault(current, wrapped, revision).envelope
                        ?: error("Missing vault"),
                    wrappingKey,
                    current.ownerId,
                )
            } else {
                try {
                    SourceVault.unwrap(envelope, wrappingKey, current.ownerId)
                } catch (_: java.security.GeneralSecurityException) {
                    // The password-wrapped root cannot be opened: recover only through the
                    // locally stored key matching the envelope's key id, then re-wrap it.
                    val local = prefs.getString("${current.ownerId}_source_key", null)
                        ?.let { runCatching { SourceVault.decode(vault.open(it)!!) }.getOrNull() }
                        ?.takeIf { SourceVault.keyId(it) == envelope.keyId }
                        ?: return null
                    // Re-wraps the matching local key with the current password and uploads it, so
                    // later logins can unwrap it directly.
                    val repaired = SourceVault.wrap(local, wrappingKey, current.ownerId)
                    api.setSourceVault(current, repaired, revision)
                    local
                }
            }.also { rememberKey(current.ownerId, it) }
        } finally {
            // Runs on every exit, including the early null return and thrown errors, so the
            // derived key never outlives the call.
            wrappingKey.fill(0)
        }
    }

    /**
     * SQLite's LIMIT 1 applies to the whole union, so this stops at the first non-demo source,
     * non-main profile, or favourite or started state.
     */
    private fun guestHasData(files: WorkspaceFiles): Boolean {
        if (!context.getDatabasePath(files.database).exists()) return false
        return CatalogDb(context, vault, files.database).use { db ->
            db.readableDatabase.rawQuery(
                "SELECT 1 FROM sources WHERE kind!='DEMO' UNION ALL " +
                    "SELECT 1 FROM profiles WHERE id!='main' UNION ALL " +
                    "SELECT 1 FROM states WHERE favorite=1 OR position>0 LIMIT 1",
                null,
            ).use { it.moveToFirst() }
        }
    }

    /**
     * Any non-cancellation failure while unlocking leaves root null: the login still succeeds, but
     * acceptLogin reports the sources as locked.
     */
    suspend fun login(email: String, password: String) = lock.withLock {
        withContext(Dispatchers.IO) {
            val current = api.login(email, password)
            val initialization = api.initialize(current).asJsonObject
            val root = try {
                unlockSources(current, password, initialization)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
            acceptLogin(current, root)
        }
    }

    /**
     * root comes from pairing, otherwise the existing local key is used, which sourceKey only
     * returns when expectedOwner is already signed in. A mismatched owner throws before anything
     * is stored.
     */
    suspend fun loginDevice(tokenHash: String, expectedOwner: String, root: ByteArray?) =
        lock.withLock { withContext(Dispatchers.IO) {
                val deviceRoot = root
                    ?: sourceKey(expectedOwner)
                val redeemed = api.verifyDeviceToken(tokenHash)
                if (redeemed.ownerId != expectedOwner) {
                    throw SourceFailure("Le nouveau compte ne correspond pas à l’appairage. Générez un nouveau code.")
                }
                val initialized = api.initialize(redeemed)
                root?.let { rememberKey(redeemed.ownerId, it.copyOf()) }
                acceptLogin(redeemed, deviceRoot)
                // Thrown after acceptLogin has completed, so the caller gets an error while the
                // account is already connected.
                if (initialized.asJsonObject.get("vaultReauthRequired")?.asString == "true") {
                    throw SourceFailure(
                        "Compte connecté. Les sources privées restent locales : rouvrez AIOSTREAMS sur votre tablette et entrez le mot de passe du compte.",
                    )
                }
            } }

    /**
     * Stores the signed-in session, assigns the account's workspace files and
     * applies the cloud bootstrap, giving up on the bootstrap after 12 seconds.
     */
    internal suspend fun acceptLogin(current: CloudSession, root: ByteArray?) {
        // Read before owner is overwritten, so reuseLocalSources receives the guest workspace that
        // was active when a guest signs in.
        val anonymous = owner == null
        val legacy = if (anonymous) workspace() else null
        val cloudEmpty = !api.hasData(current)
        val preferences = prefs.edit()
        // File names are assigned only the first time this account signs in on the device, and
        // later logins keep them.
        if (!prefs.contains("${current.ownerId}_db")) {
            // An empty cloud account adopts the guest's local data; the guest gets new files.
            if (owner == null && cloudEmpty && guestHasData(workspace())) {
                val guest = workspace()
                val replacement = java.util.UUID.randomUUID().toString()
                preferences
                    .putString("${current.ownerId}_db", guest.database)
                    .putString("${current.ownerId}_preferences", guest.preferences)
                preferences
                    .putString("guest_db", "guest-$replacement.db")
                    .putString("guest_preferences", "${replacement}_")
                    .putBoolean("${current.ownerId}_seed", true)
            } else {
                preferences
                    .putString("${current.ownerId}_db", "account-${current.ownerId}.db")
                    .putString("${current.ownerId}_preferences", "${current.ownerId}_")
            }
        }
        // One commit stores the file assignments, session and owner together.
        preferences
            .putString("session", vault.seal(gson.toJson(current)))
            .putString("owner", current.ownerId)
            .commit()
        resetAccess()
        try {
            // A timeout or failed bootstrap is swallowed, but any other cancellation is rethrown
            // to the caller.
            withTimeout(12_000) {
                // Initialize the account database and apply the cloud bootstrap to it.
                val files = workspace()
                CatalogDb(context, vault, files.database).use { database ->
                    Repository(context, database).initialize(includeDemo = false)
                    val manifest = api.bootstrap(current)
                    reuseLocalSources(context, vault, legacy, database, manifest, current.ownerId, root)
                    CloudJournal(
                        database,
                        SettingsStore(context, files.preferences),
                        seedExisting = seedExisting(current.ownerId),
                        ownerId = current.ownerId,
                        sourceKey = { sourceKey(current.ownerId) },
                    ).apply {
                        receive(manifest, advance = false)
                        applyPreferences()
                    }
                }
            }
        } catch (error: CancellationException) {
            if (error is TimeoutCancellationException) {
                // A slow bootstrap does not block the sign-in.
            } else throw error
        } catch (_: Exception) {
            // A failed bootstrap does not block the sign-in.
        }
        // Published after the bootstrap whatever its outcome. A null root shows the locked-sources
        // message.
        state.value = AccountStatus(
            connected = true,
            email = current.email,
            sourcesUnlocked = root != null,
            error = if (root == null) {
                "Sources partagées verrouillées. Reconnectez ce compte sur un appareil déjà utilisé avec votre nouveau mot de passe."
            } else {
                ""
            },
        )
    }

    fun seedExisting(id: String): Boolean = prefs.getBoolean("${id}_seed", false)

    /**
     * Uses apply, so the flag is removed asynchronously, unlike the commits elsewhere.
     */
    fun seeded(id: String) { prefs.edit().remove("${id}_seed").apply() }

    /**
     * Returns the same message whether or not the signup is accepted, and only errors thrown by
     * the api escape.
     */
    suspend fun signup(email: String, password: String): String {
        api.signup(email, password)
        return "Si l’inscription est acceptée, confirmez votre adresse avec le lien reçu, puis connectez-vous. En l’absence d’e-mail, contactez l’administrateur."
    }

    suspend fun recover(email: String): String {
        api.recover(email)
        return "Si ce compte existe, un lien de récupération est envoyé à son adresse."
    }

    /**
     * Throws if the signed-in owner changed. If the stored token differs from the candidate and
     * stays valid for more than 30 seconds, another caller already refreshed, and that session is
     * returned without a network call.
     */
    @Throws(SourceFailure::class)
    suspend fun refresh(candidate: CloudSession): CloudSession = lock.withLock {
        val current = session()
        if (owner != candidate.ownerId || current?.ownerId != candidate.ownerId) {
            throw SourceFailure("Le compte a changé. Recommencez cette opération.")
        }
        if (current.accessToken != candidate.accessToken &&
            current.expiresAt > System.currentTimeMillis() + 30_000
        ) {
            return@withLock current
        }
        api.refresh(current).also {
            // The renewed session is returned even when a concurrent owner change prevents saving
            // it.
            withContext(Dispatchers.IO) { if (owner == candidate.ownerId) saveSession(it) }
        }
    }

    /**
     * Forgets the signed-in identity and returns the previous session, if it was readable.
     */
    suspend fun logout(): CloudSession? = lock.withLock {
        withContext(Dispatchers.IO) {
            val current = runCatching { session() }.getOrNull()
            current?.ownerId?.let { sourceKeys.remove(it) }
            prefs.edit()
                .remove("owner")
                .remove("session")
                .commit()
            resetAccess()
            state.value = AccountStatus()
            current
        }
    }

    /**
     * Ignored unless the value is marked connected and someone is signed in, so a late update
     * cannot revive a logged-out state.
     */
    fun update(value: AccountStatus) {
        if (value.connected && owner != null) {
            state.value = value
        }
    }

    /**
     * Only updates the visible counts while that account is still signed in.
     */
    fun updateCounts(ownerId: String, pending: Long, unresolved: Long) {
        state.update {
            if (owner == ownerId) it.copy(pending = pending, unresolved = unresolved)
            else it
        }
    }

    /**
     * Clears syncing only while that owner is still signed in, mirroring updateCounts.
     */
    fun finishSync(ownerId: String) {
        state.update {
            if (owner == ownerId) it.copy(syncing = false)
            else it
        }
    }
}
