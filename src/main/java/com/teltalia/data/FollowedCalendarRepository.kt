/*
 * Keeps, for each media id, a record of the matched show, its seasons, the last check time and the
 * next retry time. These records live in a StateFlow and are mirrored to a JSON file. The public
 * suspend methods take the mutex, switch to the IO dispatcher and call readCache, which reads the
 * file only on first use, before they change the state. load resolves each series through an
 * identifier lookup, a title search, optional enrichment and then cast resolution, and saves the
 * map in a finally block. Most failures become messages in the state; cancellation and errors
 * outside a series step are rethrown.
 */
package com.teltalia.data

import com.google.gson.Gson
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.TvmazeShow
import com.teltalia.domain.matchTvmazeShow
import com.teltalia.domain.seriesLookupTitle
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class FollowedCalendarRepository(
    private val file: File,
    internal val api: SeriesCalendarApi = TvmazeSeriesClient(),
    private val clock: () -> Long = System::currentTimeMillis,
    private val enrich: (suspend (Media) -> Media)? = null
) {
    private val mutex = Mutex()
    internal val mutable = MutableStateFlow(FollowedCalendarState())
    internal val state: StateFlow<FollowedCalendarState> = mutable.asStateFlow()
    private val gson = Gson()
    /**
     * The flag is set before reading, so a missing or broken file is not read again for the life
     * of this instance.
     */
    private var loaded = false

    internal fun readCache() {
        if (loaded) return
        loaded = true
        if (!file.exists()) return
        var failed = true
        try {
            // A file over 16,000,000 bytes, a version other than 1 or more than 10,000 records
            // fails require. The catch then leaves the records empty and sets the refresh message.
            require(file.length() <= 16_000_000L)
            val cache = file.inputStream().reader().use { gson.fromJson(it, Cache::class.java) }
            require(cache.version == 1 && cache.records.size <= 10_000)
            // A record whose id is outside 1..200 characters, or whose checkedAt is later than the
            // clock, is dropped on its own without rejecting the whole file.
            val records = cache.records.filter { it.mediaId.length in 1..200 && it.checkedAt <= clock() }
            mutable.value = FollowedCalendarState(records.associateBy { it.mediaId })
            failed = false
        } catch (_: Exception) {
            failed = true
        }
        if (failed) mutable.update { it.copy(error = "Le cache des saisons doit être actualisé.") }
    }

    @Throws(IOException::class)
    internal fun saveCache() {
        // Keeps the 10,000 most recently checked records, the same limit readCache enforces.
        val records = mutable.value.records.values
            .sortedByDescending { it.checkedAt }
            .take(10_000)
        val bytes = gson.toJson(Cache(records = records)).toByteArray(Charsets.UTF_8)
        // require throws IllegalArgumentException rather than IOException, and each caller catches
        // Exception, so both become error messages.
        require(bytes.size <= 16_000_000)
        file.parentFile?.mkdirs()
        // Write and sync a temporary file, then swap it in place of the cache.
        val temporary = File(file.path + ".tmp")
        temporary.outputStream().use { stream -> stream.write(bytes); stream.fd.sync() }
        // renameTo reports failure by returning false, so the result is turned into an exception
        // here.
        if (!temporary.renameTo(file)) throw IOException()
    }

    suspend fun cached() = mutex.withLock {
        withContext(Dispatchers.IO) { readCache() }
    }

    suspend fun search(title: String): List<TvmazeShow> = withContext(Dispatchers.IO) {
        require(title.isNotBlank())
        // No mutex is taken because no state is touched. The title is trimmed and then cut to 200
        // characters.
        api.search(title.trim().take(200))
    }

    suspend fun associate(mediaId: String, show: TvmazeShow) = mutex.withLock {
        withContext(Dispatchers.IO) {
            require(mediaId.length in 1..200 && show.id > 0)
            readCache()
            // The other record fields take the constructor's defaults, so earlier seasons and
            // retry data are not carried over.
            mutable.update { it.copy(records = it.records + (mediaId to SeriesCalendarRecord(mediaId, show))) }
            try {
                saveCache()
            } catch (_: Exception) {
                mutable.update { it.copy(error = "Association choisie, mais son enregistrement a échoué.") }
            }
        }
    }

    suspend fun load(targets: List<Media>, force: Boolean = false): Unit = mutex.withLock {
        withContext(Dispatchers.IO) {
            readCache()
            if (targets.isEmpty()) return@withContext
            // Clears the shared error so that only failures from this run are shown.
            mutable.update { it.copy(loading = true, error = "") }
            var current: Media? = null
            var old: SeriesCalendarRecord? = null
            var failure: Throwable? = null
            try {
                // distinctBy keeps the first media for each id, so a duplicate is processed once.
                targets.distinctBy { it.id }.forEach { media ->
                    current = null
                    ensureActive()
                    if (media.kind != MediaKind.SERIES || media.sourceId == "kbe-demo-v1") return@forEach
                    val previous = mutable.value.records[media.id] ?: SeriesCalendarRecord(media.id)
                    // Skip series still waiting for their retry time.
                    if (previous.retryAt > clock()) return@forEach
                    // Records that have a show or came from resolver version 2 count as fresh.
                    // Older unmatched records skip the one-day check and are resolved again.
                    val provisional = previous.show != null || previous.resolverVersion == 2
                    // Records checked within the last day are kept unless a refresh is forced.
                    if (!force && provisional && previous.checkedAt > 0 && clock() - previous.checkedAt < 86_400_000L) return@forEach
                    // Failures from here on are stored on this series' record.
                    current = media
                    old = previous
                    var resolvable = media
                    // A stored show is reused, so only its seasons are fetched again.
                    var resolved = previous.show ?: resolveShow(media)
                    if (resolved == null && enrich != null) {
                        resolvable = enrich.invoke(media)
                        ensureActive()
                        // Look up again only when the enriched media has a title or identifier to match on.
                        if (!resolvable.originalTitle.isNullOrBlank() || !resolvable.imdbId.isNullOrBlank() || !resolvable.tvdbId.isNullOrBlank()) {
                            resolved = resolveShow(resolvable)
                        }
                    }
                    resolved = resolved ?: api.resolveCast(resolvable)
                    val seasons = resolved?.let { api.seasons(it.id) }.orEmpty()
                    ensureActive()
                    // An unmatched series is still saved with empty seasons and the current time,
                    // so it also waits a day before being tried again.
                    val next = SeriesCalendarRecord(media.id, resolved, seasons, clock(), resolved == null, resolverVersion = 2)
                    mutable.update { it.copy(records = it.records + (media.id to next)) }
                }
            } catch (error: CancellationException) {
                failure = error
            } catch (error: Exception) {
                val media = current
                val previous = old
                // A failure that is not tied to a series that has passed the checks is rethrown,
                // though the finally block still runs first.
                if (media == null || previous == null) throw error
                val result = error as? CalendarFailure
                val message = result?.message ?: "Impossible d’actualiser les saisons."
                val checked = clock()
                // For example, a failure at clock 1,000,000 with no retryAfterMillis gives retryAt
                // 1,060,000. The loop stops here, so the remaining targets wait for the next load.
                val next = previous.copy(error = message, retryAt = checked + (result?.retryAfterMillis ?: 60_000L))
                mutable.update { it.copy(records = it.records + (media.id to next), error = message) }
            } catch (error: Throwable) {
                failure = error
            } finally {
                // Persist cached dates and failure timestamps even when refresh is cancelled.
                withContext(NonCancellable) {
                    try { saveCache() } catch (_: Exception) {
                        mutable.update { it.copy(error = "Dates chargées, mais le cache local n’a pas pu être enregistré.") }
                    }
                }
                mutable.update { it.copy(loading = false) }
            }
            failure?.let { throw it }
        }
    }

    private suspend fun resolveShow(media: Media): TvmazeShow? {
        // The identifier lookup comes first. The search then uses originalTitle when it is not
        // blank, otherwise seriesLookupTitle of the title, and matchTvmazeShow chooses among the
        // results.
        api.lookup(media)?.let { return it }
        val query = media.originalTitle?.takeIf(String::isNotBlank) ?: seriesLookupTitle(media.title)
        return matchTvmazeShow(media, api.search(query))
    }

    /**
     * The default version of 1 is the only value readCache accepts.
     */
    private data class Cache(val version: Int = 1, val records: List<SeriesCalendarRecord> = emptyList())
}
