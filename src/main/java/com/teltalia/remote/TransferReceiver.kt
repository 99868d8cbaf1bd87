/*
 * Runs a TV-side state machine for one transfer at a time, driven by string commands. Prepare
 * resolves a request into media in the background, commit starts playback and polls until it plays
 * or fails, and cancel stops any playback already started. The fields all describe the current
 * request; each new job cancels and joins the previous one, and results are written only while the
 * request is unchanged, so a stale job cannot overwrite a newer transfer. Each call returns a
 * snapshot map unless a check throws.
 */
package com.teltalia.remote

import com.teltalia.domain.Media
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class TransferReceiver(
    private val scope: CoroutineScope,
    private val owner: () -> String?,
    private val profile: () -> String,
    private val prepare: suspend (TransferRequest) -> Media,
    private val start: suspend (Media, Long, Long) -> Long,
    private val stop: suspend (Long) -> Unit,
    private val playing: (Long) -> Boolean,
    private val failed: (Long) -> Boolean,
    private val safeToResume: (Media?) -> Boolean,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private var request: TransferRequest? = null
    private var requestOwner = ""
    private var media: Media? = null
    private var epoch = 0L
    /**
     * One of none, preparing, ready, starting, playing, cancelling, cancelled, failed or expired.
     */
    private var phase = "none"
    private var error = ""
    /**
     * Deadline in clock milliseconds for preparing and committing.
     */
    private var expires = 0L
    private var work: Job? = null

    fun command(action: String, value: String?, account: String): Map<String, Any> {
        if (action == "transfer.prepare") {
            val next = parseTransferRequest(value.orEmpty())
            require(account == owner() && next.profileId == profile()) { "Profil différent sur la TV" }
            // A repeated id is treated as a retry: it must carry identical data, or require
            // throws, and it returns the current state without restarting work.
            if (request?.id == next.id) {
                require(request == next)
                return snapshot()
            }
            // The new job joins the cancelled one first, so two jobs never mutate state at once.
            val previous = work
            previous?.cancel()
            request = next
            requestOwner = account
            media = null
            epoch = 0L
            phase = "preparing"
            error = ""
            // Example: clock 1_000 gives a deadline of 31_000.
            expires = clock() + 30_000
            work = scope.launch {
                try {
                    previous?.join()
                    val prepared = prepare(next)
                    ensureActive()
                    // The prepared media is kept only if nothing changed meanwhile: same request,
                    // not cancelled, same owner and profile, and still before the deadline.
                    if (request == next && phase == "preparing" && owner() == account && profile() == next.profileId && clock() < expires) {
                        media = prepared
                        phase = "ready"
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it is not recorded as a failure.
                    throw e
                } catch (_: Exception) {
                    if (request == next) {
                        phase = "failed"
                        error = "La TV ne retrouve pas cette source ou cette version pour le profil actif."
                    }
                }
            }
            return snapshot()
        }
        // Other actions need the account that prepared, the current owner and the matching request
        // id.
        require(account == requestOwner && account == owner() && value == request?.id) { "Transfert expiré" }
        // Expiry is detected lazily on the next command, so a late commit finds expired and starts
        // nothing.
        if (phase in listOf("preparing", "ready") && clock() >= expires) {
            work?.cancel()
            phase = "expired"
            error = "La préparation du transfert a expiré."
        }
        if (action == "transfer.cancel") {
            val old = epoch
            val owned = request
            val previous = work
            previous?.cancel()
            phase = "cancelling"
            work = scope.launch {
                try {
                    previous?.join()
                    // An epoch of 0 means playback never started, so there is nothing to stop.
                    if (old > 0) stop(old)
                    if (request == owned) phase = "cancelled"
                } catch (_: Exception) {
                    if (request == owned) {
                        phase = "failed"
                        error = "L’arrêt sur la TV n’a pas pu être confirmé."
                    }
                }
            }
        }
        // Commit outside the ready phase only returns the snapshot.
        if (action == "transfer.commit" && phase == "ready") {
            require(profile() == request!!.profileId)
            val selected = media!!
            val owned = request!!
            phase = "starting"
            work = scope.launch {
                var started = 0L
                try {
                    // The 20-second limit covers both starting and waiting for playback.
                    withTimeout(20_000) {
                        require(profile() == owned.profileId && owner() == requestOwner)
                        val value = start(selected, owned.positionMs, owned.durationMs)
                        started = value
                        // Stored so a later cancel can stop this playback.
                        if (request == owned) epoch = value
                        ensureActive()
                        // Poll until playback is confirmed or reported as failed.
                        while (true) {
                            if (playing(value)) break
                            // error throws IllegalStateException, which the generic handler below
                            // turns into a failed phase.
                            if (failed(value)) error("Lecture indisponible")
                            delay(100)
                        }
                        if (request == owned) phase = "playing"
                    }
                } catch (e: CancellationException) {
                    // Stop a playback that was already started, even while being cancelled.
                    if (started > 0) withContext(NonCancellable) { runCatching { stop(started) } }
                    // A timeout is a cancellation subtype, so it lands here; it is reported as a
                    // failure instead of propagating.
                    if (e is TimeoutCancellationException && request == owned) {
                        phase = "failed"
                        error = "La lecture n’a pas pu démarrer sur la TV."
                        return@launch
                    }
                    throw e
                } catch (_: Exception) {
                    // A failing stop is ignored so the failure phase is still recorded.
                    if (started > 0) runCatching { stop(started) }
                    if (request == owned) {
                        phase = "failed"
                        error = "La lecture n’a pas pu démarrer sur la TV."
                    }
                }
            }
        }
        return snapshot()
    }

    private fun snapshot(): Map<String, Any> = mapOf(
        "id" to request?.id.orEmpty(),
        "phase" to phase,
        "error" to error,
        "safeToResume" to (phase in listOf("cancelled", "failed", "expired") && safeToResume(media)),
    )
}
