/*
 * Imports missing catalogues for active sources one source at a time and publishes each source's
 * progress as a StateFlow map keyed by source id. Only transient network failures are retried.
 * start and stop manage a single background job under a monitor. A generation counter stops a
 * cancelled job from clearing or relaunching a newer one. restore holds a Mutex for its whole run,
 * so the job and direct callers never import at the same time. It skips sources whose last
 * permanent failure happened under their current config, unless force is set.
 */
package com.teltalia.data

import com.teltalia.domain.Source
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceKind
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * retryDelays gives the wait before each retry, and its size caps the retries. With the default
 * two entries, a source gets at most three attempts: waits of 5000 and then 20000 ms, then a third
 * failure is final.
 */
class SourceRestorer(
    private val scope: CoroutineScope,
    private val sources: () -> List<Source>,
    private val hasCatalogue: (String) -> Boolean,
    private val authorized: () -> Boolean,
    private val importCatalogue: suspend (Source, (String) -> Unit) -> Unit,
    private val changed: suspend () -> Unit,
    private val retryDelays: List<Long> = listOf(5_000, 20_000),
) {
    private val lock = Mutex()
    // Échec persistant relatif à la configuration : indexé par id source, valeur = config observée
    // lors de l'échec. Si la config change, l'entrée ne correspond plus.
    private val failed = mutableMapOf<String, SourceConfig>()
    /**
     * monitor guards generation, job, requested and forcePending.
     */
    private val monitor = Any()
    private var generation = 0L
    private var job: Job? = null
    private var requested = false
    private var forcePending = false
    private val _state = MutableStateFlow<Map<String, SourceImportState>>(emptyMap())
    val state: StateFlow<Map<String, SourceImportState>> = _state.asStateFlow()

    // `force` ignore l'échec persistant (mais jamais le verrou `lock`).
    fun start(force: Boolean = false): Unit = synchronized(monitor) {
        requested = true
        forcePending = forcePending || force
        // A running job rechecks requested after each pass, so it absorbs this call instead of a
        // second job being launched.
        if (job?.isActive == true) return
        val token = ++generation
        job = scope.launch {
            try {
                do {
                    val currentForce = synchronized(monitor) {
                        // requested is cleared before the pass, so a start made during restore is
                        // caught by the while condition and triggers another pass.
                        requested = false
                        forcePending.also { forcePending = false }
                    }
                    restore(currentForce)
                } while (synchronized(monitor) { requested })
            } finally {
                synchronized(monitor) {
                    // After stop the generation no longer matches, so an old job neither clears
                    // the newer job reference nor relaunches.
                    if (generation == token) {
                        job = null
                        // This catches a request that arrived after the while check, when start
                        // returned early because this job was still active; any pending force is
                        // kept.
                        if (requested) start()
                    }
                }
            }
        }
    }

    // Annule immédiatement la restauration en cours ; la nouvelle génération empêche l'ancien
    // job de se relancer à sa fin.
    fun stop() = synchronized(monitor) {
        generation++
        requested = false
        forcePending = false
        job?.cancel()
        job = null
    }

    suspend fun restore(force: Boolean = false): Unit = lock.withLock {
        if (!authorized()) return
        val activeSources = sources()
        // Drops states of sources that are no longer listed.
        _state.update { current -> current.filterKeys { key -> activeSources.any { it.id == key } } }
        for (source in activeSources) {
            if (!authorized()) return
            // A failed entry only matches while the config is unchanged, so editing the config
            // alone allows a new attempt.
            if (!source.active || source.kind == SourceKind.DEMO || hasCatalogue(source.id) || (!force && failed[source.id] == source.config)) continue
            failed.remove(source.id)
            var attempt = 0
            while (true) {
                if (!authorized()) break
                // La semaphore coopère avec l'annulation, mais un worker concurrent peut remplir son
                // entrée pendant notre attente. Revalider évite d'écraser une réussite fraîche par un
                // état obsolète « chargement interrompu ».
                currentCoroutineContext().ensureActive()
                // The source is re-read before every attempt. The loop ends if the source was
                // removed, deactivated, reconfigured, or got a catalogue meanwhile.
                val current = sources().firstOrNull { it.id == source.id } ?: break
                if (!current.active || current.config != source.config || hasCatalogue(current.id)) break
                attempt++
                report(source, SourceImportState(true, "Connexion à la source", attempt = attempt))
                try {
                    importCatalogue(current) { message ->
                        report(source, SourceImportState(true, message, attempt = attempt))
                    }
                    report(source, SourceImportState(phase = "Catalogue chargé", attempt = attempt))
                    changed()
                    break
                } catch (cancelled: CancellationException) {
                    report(source, SourceImportState(phase = "Chargement interrompu · reprise au prochain accès", attempt = attempt))
                    throw cancelled
                } catch (failure: Exception) {
                    val detail = Repository.safeError(failure)
                    // Wrapped exceptions are classified by their cause.
                    val cause = failure.cause ?: failure
                    // Nouvel essai seulement pour un échec réseau transitoire. SSLException est une
                    // sous-classe d'IOException, d'où son exclusion explicite.
                    val retryable = cause is IOException && cause !is SSLException && attempt <= retryDelays.size
                    report(
                        source,
                        SourceImportState(
                            retryable,
                            if (retryable) "Nouvel essai de connexion…" else "Chargement interrompu",
                            detail,
                            attempt,
                        ),
                    )
                    changed()
                    if (!retryable) {
                        failed[source.id] = source.config
                        break
                    }
                    try {
                        // attempt starts at 1, so attempt 1 waits retryDelays[0].
                        delay(retryDelays[attempt - 1])
                    } catch (cancelled: CancellationException) {
                        report(source, SourceImportState(phase = "Chargement interrompu · reprise au prochain accès", attempt = attempt))
                        throw cancelled
                    }
                }
            }
        }
    }

    private fun report(source: Source, value: SourceImportState) {
        // The source's previous state is replaced, and other sources' states are kept.
        _state.update { current -> current + (source.id to value) }
    }
}
