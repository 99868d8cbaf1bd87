/*
 * Keeps a StateFlow map of programme rows for the media in view, merges cached programmes into
 * them, and launches a network fetch per media when one is needed. show sets the wanted ids,
 * cancels fetches for ids that left view, merges the cache result, then starts a fetch job for any
 * id without an active one, registering it in jobs. A fetch writes its result only while it is
 * still the job registered for its id. retryAt holds per-id back-off times, trim evicts surplus
 * idle rows, and close stops all writes and cancels every job.
 */
package com.teltalia.data

import com.teltalia.domain.Media
import com.teltalia.domain.Programme
import com.teltalia.domain.mergeProgrammes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Fetches programme rows for the media currently in view while reusing cache and bounding work. */
class ProgrammeViewport(
    private val scope: CoroutineScope,
    private val cached: suspend (List<Media>) -> Map<String, List<Programme>>,
    private val needsNetwork: (Media, List<Programme>) -> Boolean,
    private val fetch: suspend (Media) -> List<Programme>,
    private val now: () -> Long = System::currentTimeMillis,
    private val capacity: Int = 96,
) {
    /**
     * Defaults to loading so a fresh placeholder shows as loading until show settles it.
     */
    data class Row(
        val programmes: List<Programme> = emptyList(),
        val loading: Boolean = true,
        val error: Boolean = false,
    )

    private val mutable = MutableStateFlow<Map<String, Row>>(emptyMap())
    val rows: StateFlow<Map<String, Row>> = mutable.asStateFlow()
    private val jobs = mutableMapOf<String, Job>()
    /**
     * Earliest now() value at which a non-forced show may fetch an id again; cleared only when
     * trim evicts that row.
     */
    private val retryAt = mutableMapOf<String, Long>()
    private var wanted = emptySet<String>()
    private var closed = false

    suspend fun show(visible: List<Media>, force: Boolean = false) {
        if (closed) return
        wanted = visible.map(Media::id).toSet()
        jobs.keys.filter { it !in wanted }.forEach { jobs.remove(it)?.cancel() }
        // The jobs for ids out of view were just cancelled, so their rows must stop reporting
        // loading.
        mutable.value = mutable.value.mapValues { (id, row) ->
            if (id !in wanted && !jobs.containsKey(id)) row.copy(loading = false) else row
        }
        visible.forEach { if (mutable.value[it.id] == null) put(it.id, Row()) }
        var cacheFailed = false
        // A cache failure marks every visible row as errored instead of aborting; cancellation is
        // rethrown so it still propagates.
        val disk = try {
            cached(visible)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            cacheFailed = true
            emptyMap()
        }
        // The cache read suspended, so cancellation and close are checked again before rows are
        // written.
        currentCoroutineContext().ensureActive()
        if (closed) return
        for (media in visible) {
            val row = mutable.value[media.id] ?: Row()
            val merged = mergeProgrammes(row.programmes, disk[media.id].orEmpty())
            put(media.id, row.copy(programmes = merged, error = row.error || cacheFailed))
            if (jobs[media.id]?.isActive == true) continue
            // A forced refresh ignores both the staleness check and the retry back-off.
            if (!force && (!needsNetwork(media, merged) || (retryAt[media.id] ?: 0L) > now())) {
                put(media.id, mutable.value.getValue(media.id).copy(loading = false))
                continue
            }
            put(media.id, mutable.value.getValue(media.id).copy(loading = true))
            // Lazy start lets the job be stored in jobs before its body runs, so the identity
            // checks below find it registered.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                val current = coroutineContext[Job]
                try {
                    val fresh = fetch(media)
                    ensureActive()
                    // A job replaced for the same id must not overwrite rows or back-off owned by
                    // the newer job.
                    if (jobs[media.id] == current) {
                        val rowMerged = mergeProgrammes(mutable.value[media.id]?.programmes.orEmpty(), fresh)
                        // An empty result retries after 30 s, any other after 5 min; with now() at
                        // 1_000 that gives 31_000 or 301_000.
                        retryAt[media.id] = now() + if (rowMerged.isEmpty()) 30_000L else 300_000L
                        put(media.id, Row(rowMerged, loading = false))
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    if (jobs[media.id] == current) {
                        retryAt[media.id] = now() + 30_000L
                        put(media.id, (mutable.value[media.id] ?: Row()).copy(loading = false, error = true))
                    }
                } finally {
                    // Runs on success, failure or scope cancellation; a job already removed by
                    // show or close skips it.
                    if (jobs[media.id] == current) {
                        jobs.remove(media.id)
                        mutable.value[media.id]?.let { put(media.id, it.copy(loading = false)) }
                    }
                }
            }
            jobs[media.id] = job
            job.start()
        }
        trim()
    }

    private fun put(id: String, row: Row) {
        if (closed) return
        // Removing first moves the id to the end of iteration order, so trim evicts the least
        // recently written rows.
        mutable.value = mutable.value - id + (id to row)
    }

    private fun trim() {
        // With capacity 96 and 100 rows, up to the first 4 rows that are neither wanted nor
        // fetching are dropped, fewer if not enough qualify.
        val overflow = mutable.value.keys
            .filter { it !in wanted && !jobs.containsKey(it) }
            .take((mutable.value.size - capacity).coerceAtLeast(0))
            .toSet()
        mutable.value = mutable.value - overflow
        overflow.forEach(retryAt::remove)
    }

    fun close() {
        closed = true
        // Clearing jobs first means each cancelled job's finally sees itself unregistered and
        // writes nothing.
        jobs.values.toList().also { jobs.clear() }.forEach(Job::cancel)
    }
}
