/*
 * Keeps a calendar of release announcements in a StateFlow, backed by a JSON cache file and
 * refreshed through an injected fetch function. Calls to load are serialized by a mutex and run on
 * the IO dispatcher. The first call reads and checks the cache once; later calls skip fetching
 * while the data is under 24 hours old or a retry delay is pending. Fetched items are written to
 * disk and published, while a failed fetch keeps the current items and sets a delay before the
 * next try.
 */
package com.teltalia.data

import com.google.gson.Gson
import com.teltalia.domain.ReleaseAnnouncement
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ReleaseCalendarRepository(private val file: File, private val fetch: suspend () -> List<ReleaseAnnouncement> = { TvmazeCalendarClient().fetch() }, private val clock: () -> Long = System::currentTimeMillis) {
    private val mutable = MutableStateFlow(ReleaseCalendarState())
    val state = mutable.asStateFlow()
    private val mutex = Mutex()
    private val gson = Gson()
    private var loaded = false
    // Clock time before which load returns without fetching, even when forced; 0 means no delay is
    // pending.
    private var retryAt = 0L
    private data class Cache(val version: Int = 1, val updatedAt: Long = 0L, val items: List<ReleaseAnnouncement> = emptyList())

    suspend fun load(force: Boolean = false): Unit = mutex.withLock {
        withContext(Dispatchers.IO) {
            if (!loaded) {
                loaded = true
                if (file.exists()) runCatching {
                    require(file.length() <= MAX_FILE_SIZE) { "Cache trop volumineux" }
                    file.reader().use { gson.fromJson(it, Cache::class.java) }.also {
                        // Rejects any version other than 1, more than 15,000 items, and a
                        // timestamp that is unset or in the future; these and parse errors leave
                        // the items empty and set an error.
                        require(it.version == 1 && it.items.size <= MAX_ITEMS && it.updatedAt > 0L && it.updatedAt <= clock())
                    }
                }.onSuccess { mutable.value = ReleaseCalendarState(items = it.items, updatedAt = it.updatedAt) }
                    .onFailure { mutable.update { value -> value.copy(error = "Le cache du calendrier doit être actualisé.") } }
            }
            val current = mutable.value
            // A forced load skips the age check but not retryAt. For example, data saved 10 hours
            // ago is kept, while data saved 25 hours ago is fetched again.
            if (retryAt > clock() || !force && current.updatedAt > 0L && clock() - current.updatedAt < TimeUnit.HOURS.toMillis(REFRESH_HOURS)) return@withContext
            mutable.update { it.copy(loading = true, error = "") }
            try {
                val items = fetch()
                // If the caller was cancelled during the fetch, this throws before the cache is
                // written, and the catch below rethrows it instead of treating it as a failure.
                currentCoroutineContext().ensureActive()
                val updatedAt = clock()
                // Write to a temporary file first, then rename it over the cache.
                val saved = try {
                    file.parentFile?.mkdirs()
                    val temp = File("${file.path}.tmp")
                    FileOutputStream(temp).use { output ->
                        output.write(gson.toJson(Cache(updatedAt = updatedAt, items = items)).toByteArray())
                        // Forces the bytes to disk before the rename replaces the old cache.
                        output.fd.sync()
                    }
                    if (!temp.renameTo(file)) throw IOException()
                    true
                } catch (e: IOException) {
                    false
                }
                // A failed save still publishes the fetched items, only with a warning.
                mutable.value = ReleaseCalendarState(items = items, updatedAt = updatedAt, error = if (saved) "" else "Dates chargées, mais le cache local n’a pas pu être enregistré.")
                retryAt = 0L
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // For example, a plain exception at clock 1,000,000 sets retryAt to 1,060,000.
                retryAt = clock() + ((error as? CalendarFailure)?.retryAfterMillis ?: DEFAULT_RETRY_MS)
                mutable.update { it.copy(error = (error as? CalendarFailure)?.message ?: "Impossible d’actualiser le calendrier. Les dates enregistrées sont conservées.") }
            } finally {
                // Clears the loading flag on every exit path, including cancellation.
                mutable.update { it.copy(loading = false) }
            }
        }
    }
    private companion object { const val REFRESH_HOURS = 24L; const val DEFAULT_RETRY_MS = 60_000L; const val MAX_FILE_SIZE = 16_000_000L; const val MAX_ITEMS = 15_000 }
}
