package com.teltalia.data

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Refresh single-flight owner.
 *
 * Two gates sit in front of the fetch. A `Semaphore` caps concurrent refresh
 * coroutines, and the per-key `Mutex` collapses duplicate same-key refreshes
 * into one fetch.
 *
 * Freshness is tracked here directly. After a successful fetch the key is
 * marked fresh for [FRESH_MS], so repeated calls skip the fetch until then.
 * `invalidate()` clears all caches for a forced refresh. Keys that failed
 * get a short cooldown of [FAIL_COOLDOWN_MS] instead of being retried at once.
 * Consecutive failures for one source are counted here. On hitting
 * [RETRY_THRESHOLD] every refresh for that source is skipped for
 * [RETRY_COOLDOWN_MS].
 *
 * Threshold 2 hits at the second failure.
 */
internal class ProgrammeRefresh(private val now: () -> Long = System::currentTimeMillis) {
    private val permits = Semaphore(2)
    private val locks = ConcurrentHashMap<String, Mutex>()
    private val fresh = ConcurrentHashMap<String, Long>()
    private val failures = ConcurrentHashMap<String, Int>()
    private val retrySource = ConcurrentHashMap<String, Long>()

    suspend fun refresh(key: String, source: String, fetch: suspend () -> Unit) {
        // Fast path without locking: a key still inside its fresh or failure window returns
        // without fetching.
        if ((fresh[key] ?: 0L) > now()) return
        // ConcurrentMap.getOrPut is atomic, so concurrent callers for one key share one Mutex.
        val lock = locks.getOrPut(key) { Mutex() }

        lock.withLock {
            // Re-check after taking the lock, since the previous holder may have just fetched this
            // key.
            if ((fresh[key] ?: 0L) > now()) return
            permits.withPermit {
                // A source in cooldown returns normally without fetching and without marking the
                // key fresh.
                if ((retrySource[source] ?: 0L) > now()) return
                try {
                    fetch()
                    // The window starts when the fetch finishes: done at 1_000 means fresh until
                    // 301_000.
                    fresh[key] = now() + FRESH_MS
                    failures.remove(source)
                } catch (e: CancellationException) {
                    // Cooperative cancel; do not touch the per-source retry
                    // counter and do not arm the cooldown.
                    throw e
                } catch (e: Exception) {
                    // Failed keys also count as fresh, so calls within 30 s return without
                    // fetching or throwing.
                    fresh[key] = now() + FAIL_COOLDOWN_MS
                    // Escalate retry cooldown when a source fails repeatedly.
                    val consecutive = failures.merge(source, 1, Int::plus) ?: 0
                    if (consecutive >= RETRY_THRESHOLD) {
                        retrySource[source] = now() + RETRY_COOLDOWN_MS
                    }
                    throw e
                }
            }
        }
    }

    /** Clear all freshness caches; per-source retry cooldowns are also
     * cleared so a forced refresh does not fight a stale cooldown. */
    fun invalidate() {
        fresh.clear()
        failures.clear()
        retrySource.clear()
    }

    companion object {
        private const val FRESH_MS: Long = 300_000            // 5 min
        private const val FAIL_COOLDOWN_MS: Long = 30_000
        private const val RETRY_COOLDOWN_MS: Long = 30_000
        private const val RETRY_THRESHOLD: Int = 2
    }
}
