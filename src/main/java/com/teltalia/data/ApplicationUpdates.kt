/*
 * Checks a remote JSON release manifest for a newer Android build, tracks per-profile read
 * markers, and downloads and verifies the update package. ApplicationUpdates publishes everything
 * through one AppUpdateStatus state flow, which check, read and download each update with copy. A
 * check fetches the manifest, validates it with parseAndroidRelease and caches it in shared
 * preferences so the next start can show a release before the network answers. A download first
 * forces a fresh check, then streams the APK into a partial file whose size and SHA-256 must match
 * the manifest before it is renamed into place.
 */
package com.teltalia.data

import android.content.Context
import android.content.SharedPreferences
import com.teltalia.domain.AppRelease
import com.teltalia.domain.AppUpdateStatus
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import com.google.gson.JsonParser
import com.teltalia.domain.newerAppVersion
import com.teltalia.domain.versionParts
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Polls for updates and downloads the APK named by the manifest, publishing progress and errors
 * through state; checkMutex serialises checks and downloadMutex allows one download at a time.
 */
class ApplicationUpdates(
    private val context: Context,
    private val namespace: String,
    scope: CoroutineScope,
    private val current: String = "2.5.4",
    injectedClient: OkHttpClient? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    autoStart: Boolean = true,
    private val channel: String = "android",
) {
    private val prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    private val mutable = MutableStateFlow(AppUpdateStatus())
    val state = mutable.asStateFlow()
    private val checkMutex = Mutex()
    private val downloadMutex = Mutex()
    // Clock time of the last successful check, zero until one succeeds or is restored from
    // preferences.
    private var checkedAt = 0L
    // Every request goes through this client; disabling SSL redirects stops a redirect between
    // HTTPS and HTTP, and the URL checks below inspect the final request URL after any redirects.
    private val client: OkHttpClient = (injectedClient ?: Network.client).newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .build()

    // With autoStart the cached manifest is shown first, then a forced check runs, then a check
    // roughly every 15 minutes until the scope is cancelled.
    init {
        if (autoStart) {
            scope.launch {
                // The cached manifest is parsed again against current, so a cached release that is
                // no longer newer becomes null; runCatching ignores a bad cache so the forced
                // check still runs.
                withContext(Dispatchers.IO) { runCatching {
                    val cached = prefs.getString("manifest", null)
                    if (cached != null) {
                        mutable.update { it.copy(release = parseAndroidRelease(cached, current, channel)) }
                        checkedAt = prefs.getLong("checked", 0L)
                    }
                } }
                check(force = true)
                while (isActive) {
                    delay(15 * 60_000)
                    check(force = false)
                }
            }
        }
    }

    // A null profile becomes the text "null" in the key, so all null-profile callers share one
    // marker.
    private fun key(profile: String?) = "read:$namespace:$profile"
    // True when a release exists and this profile has not marked that exact version as read.
    suspend fun unread(profile: String?, release: AppRelease?): Boolean =
        withContext(Dispatchers.IO) {
            release != null && prefs.getString(key(profile), null) != release.version
        }
    // Ignores versions that are not the current release; raising revision changes the state value
    // so collectors see a new emission and can recompute unread.
    fun read(profile: String, version: String) {
        if (mutable.value.release?.version != version) return
        prefs.edit().putString(key(profile), version).apply()
        mutable.update { it.copy(revision = it.revision + 1) }
    }

    suspend fun check(force: Boolean = false): Unit = checkMutex.withLock {
        val now = clock()
        // Skip unless forced or the last check is at least 15 minutes old
        if (!force && checkedAt > 0 && now >= checkedAt && now - checkedAt < 15 * 60_000) return
        mutable.update { it.copy(checking = true) }
        try {
            val body = withContext(Dispatchers.IO) {
                client.newCall(Request.Builder()
                    .url(APP_RELEASE_MANIFEST)
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache")
                    .build()).execute().use { response ->
                        // Only accept a manifest served over HTTPS from the expected host
                        require(response.isSuccessful && response.request.url.isHttps &&
                            response.request.url.host == APP_RELEASE_MANIFEST.toHttpUrl().host)
                        // The body is capped at 64 KiB, the same limit parseAndroidRelease
                        // enforces.
                        val responseBody = response.body ?: error("Empty manifest")
                        String(responseBody.byteStream().use { it.readBytesBounded(64 * 1024) }) }
            }
            // Parsing before the cache write means an invalid manifest is never stored and
            // checkedAt keeps its old value.
            val release = parseAndroidRelease(body, current, channel)
            withContext(Dispatchers.IO) {
                prefs.edit().putString("manifest", body).putLong("checked", now).apply()
            }
            checkedAt = now
            // readyVersion survives only if it names the new release, so a package downloaded for
            // an older release no longer counts as ready.
            mutable.update {
                it.copy(release = release, readyVersion = it.readyVersion.takeIf { version ->
                    version == release?.version } ?: "", error = "")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            mutable.update { it.copy(error = "Impossible de vérifier les mises à jour. Réessayez avec une connexion disponible.") }
        } finally {
            mutable.update { it.copy(checking = false) }
        }
    }

    // Reads to end of stream and throws once the total would pass max; with max 65536 a 65537-byte
    // body fails.
    private fun InputStream.readBytesBounded(max: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = read(buffer)
            if (read < 0) return output.toByteArray()
            require(output.size() + read <= max)
            output.write(buffer, 0, read)
        }
    }

    suspend fun download(): File? {
        // A second concurrent call returns null at once instead of waiting.
        if (!downloadMutex.tryLock()) return null
        mutable.update { it.copy(downloading = true, progress = 0, error = "") }
        try {
            // Forcing the check makes the download use the latest manifest; a failed check leaves
            // error set, so no release is taken.
            check(force = true)
            val release = state.value.release.takeIf { state.value.error.isBlank() } ?: return null
            return withContext(Dispatchers.IO) {
                val directory = File(context.cacheDir, "updates").apply { mkdirs() }
                val target = File(directory, release.filename)
                val temporary = File(directory, "${release.filename}.part")
                // A file counts as finished only if both its length and its hash match the
                // manifest.
                fun ready(file: File) = file.isFile && file.length() == release.size &&
                    file.sha256() == release.sha256
                // A verified file from an earlier run is reused without downloading.
                if (ready(target)) {
                    mutable.update { it.copy(progress = 100, readyVersion = release.version) }
                    return@withContext target
                }
                temporary.delete()
                try {
                    // A derived client with longer timeouts, since an APK can take far longer than
                    // the manifest.
                    client.newBuilder().readTimeout(30L, TimeUnit.SECONDS)
                        .callTimeout(20L, TimeUnit.MINUTES).build()
                        .newCall(Request.Builder().url(release.downloadUrl).build())
                        .execute().use { response ->
                            require(response.isSuccessful && trustedAndroidUpdateUrl(
                                response.request.url.toString()))
                            val digest = MessageDigest.getInstance("SHA-256")
                            var bytes = 0L
                            val responseBody = response.body ?: error("Empty update")
                            responseBody.byteStream().use { input ->
                                temporary.outputStream().use { output ->
                                    val buffer = ByteArray(64 * 1024)
                                    while (true) {
                                        // Makes cancellation stop the copy between chunks; the
                                        // finally blocks still delete the partial file and release
                                        // the lock.
                                        currentCoroutineContext().ensureActive()
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        bytes += read
                                        // Stops as soon as the server sends more than the manifest
                                        // size.
                                        require(bytes <= release.size)
                                        digest.update(buffer, 0, read)
                                        output.write(buffer, 0, read)
                                        // Example: size 1000 and 250 bytes read gives 25; the
                                        // state only changes when the percentage does.
                                        val progress = (bytes * 100 / release.size).toInt()
                                        if (progress != state.value.progress) {
                                            mutable.update { it.copy(progress = progress) }
                                        }
                                    }
                                }
                            }
                            require(bytes == release.size &&
                                digest.digest().hex() == release.sha256)
                        }
                        // The target is replaced only after the size and hash match, so a failed
                        // transfer never leaves a wrong file under the final name.
                        require(temporary.renameTo(target))
                        mutable.update { it.copy(progress = 100, readyVersion = release.version) }
                } finally { temporary.delete() }
                target
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Clearing readyVersion keeps the state from offering a package whose download just
            // failed.
            mutable.update { it.copy(
                error = "Le téléchargement ou sa vérification a échoué. Réessayez.",
                readyVersion = ""
            ) }
            return null
        } finally {
            // The lock is taken by tryLock above, so this runs only on paths that acquired it.
            downloadMutex.unlock()
            mutable.update { it.copy(downloading = false) }
        }
    }
}

/**
 * Each byte becomes two lowercase hex digits, the form the manifest's sha256 must use.
 */
private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
private fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().hex()
}

// Tests and the local start run point these at a stand-in with -Dkbe.update.url and -Dkbe.update.host
// (read on each use, so each run of the app can name its own stand-in).
val APP_RELEASE_MANIFEST: String get() = System.getProperty("kbe.update.url") ?: "https://releases-host.example/releases.json"
val APP_UPDATE_HOST: String get() = System.getProperty("kbe.update.host") ?: "storage.example"

/**
 * Accepts only HTTPS links on storage.example (APP_UPDATE_HOST) under /releases/android/, with no credentials or
 * fragment. The query must be absent or exactly "download=1".
 */
fun trustedAndroidUpdateUrl(value: String): Boolean {
    // Text that does not parse as an HTTP URL is rejected.
    val url = value.toHttpUrlOrNull() ?: return false
    return url.isHttps && url.username.isEmpty() && url.password.isEmpty() && url.fragment == null &&
        url.host == APP_UPDATE_HOST && url.encodedPath.startsWith("/releases/android/") &&
        (url.encodedQuery == null || url.encodedQuery == "download=1")
}

fun parseAndroidRelease(json: String, current: String, channel: String = "android"): AppRelease? {
    // Any other channel name throws, and so does a JSON root that is not an object or a missing
    // channel row.
    require(channel == "android" || channel == "androidFireOs5")
    require(json.length <= 64 * 1024)
    val root = JsonParser.parseString(json).asJsonObject
    val row = root.getAsJsonObject(channel) ?: error("Missing Android release")
    val version = row["version"].asString
    require(
        listOf("version", "sha256", "filename", "downloadUrl").all {
            row[it]?.isJsonPrimitive == true && row[it].asJsonPrimitive.isString
        },
    )
    // size must be a JSON number, and reading it as text then toLongOrNull rejects fractions; 1.5
    // fails here.
    require(row["size"]?.let { it.isJsonPrimitive && it.asJsonPrimitive.isNumber } == true)
    val size = row["size"].asString.toLongOrNull() ?: error("Invalid release size")
    val sha256 = row["sha256"].asString
    val filename = row["filename"].asString
    val downloadUrl = row["downloadUrl"].asString
    // The size must be from 1 byte to 1 GiB (1 shl 30 = 1073741824).
    require(versionParts(version) != null && size in 1..(1L shl 30))
    require(Regex("^[a-f0-9]{64}$").matches(sha256))
    // The character set has no path separator, so the file stays inside the updates directory, and
    // the name must contain the version.
    require(Regex("^[A-Za-z0-9._-]{1,180}$").matches(filename) && filename.endsWith(".apk") && filename.contains(version))
    require(trustedAndroidUpdateUrl(downloadUrl))
    // A valid manifest whose version is not newer than current gives null rather than an error.
    return if (newerAppVersion(version, current)) AppRelease(version, size, sha256, filename, downloadUrl) else null
}
