/*
 * Keeps one owner's local journal in step with the cloud account: a coroutine loop calls syncOnce
 * repeatedly, and a mutex lets only one round run at a time. Each round checks the session,
 * bootstraps once per owner, pushes queued changes, pulls remote pages and publishes the result to
 * accounts. Every step checks that the current owner is still ownerId and stops as soon as it
 * changes.
 */
package com.teltalia.sync

import com.teltalia.domain.SourceFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.cancellation.CancellationException
import kotlin.ranges.coerceAtMost

class CloudLoop(
  private val accounts: CloudAccounts,
  private val journal: CloudJournal,
  private val ownerId: String,
  private val scope: CoroutineScope,
  private val onChange: suspend () -> Unit,
) {
  private var job: Job? = null
  private val lock = Mutex()
  private var initializedOwner = ""
  var afterSync: (() -> Unit)? = null
  fun start(immediate: Boolean = false) {
    // While a loop is running, a plain start is ignored; start(true) cancels that loop and begins
    // a new one without the 1.5 s wait.
    if (job?.isActive == true && !immediate) return
    job?.cancel()
    job = scope.launch {
      if (!immediate) delay(1500)
      var failures = 0
      while (isActive) {
        val success = syncOnce()
        // One failure gives 30 s and two give 60 s; the count stops at 3, so later failures wait
        // 120 s, and any success returns the wait to 15 s.
        failures = if (success) 0 else (failures + 1).coerceAtMost(3)
        // Exponential backoff after failed rounds, capped at two minutes.
        delay((15_000L shl failures).coerceAtMost(120_000L))
      }
    }
  }

  /**
   * The mutex keeps a direct call from overlapping a round started by the loop.
   */
  suspend fun syncOnce(): Boolean = lock.withLock { runSync() }

  private suspend fun runSync(): Boolean {
    if (accounts.owner != ownerId) return false
    val base = try {
      accounts.session()
    } catch (failure: SourceFailure) {
      accounts.update(accounts.status.value.copy(syncing = false, error = failure.message.orEmpty()))
      return false
    } ?: return false
    val active = base.ownerId
    if (active != ownerId) return false
    accounts.update(accounts.status.value.copy(connected = true, email = base.email, syncing = true))
    return try {
      // Refresh the session when it expires within the next minute.
      val session = if (base.expiresAt < System.currentTimeMillis() + 60_000) accounts.refresh(base) else base
      var changed = false
      // initializedOwner starts empty, so the first round for an owner runs initialize and
      // bootstrap, and later rounds skip them.
      if (initializedOwner != active) {
        accounts.api.initialize(session)
        val first = accounts.api.bootstrap(session)
        changed = journal.receive(first, false)
        journal.applyPreferences()
        initializedOwner = active
      }
      // This pushes at most 20 batches per round and stops early once the outbox is empty.
      run push@{
        repeat(20) {
          currentCoroutineContext().ensureActive()
          if (accounts.owner != active) return false
          val pending = journal.outbox().takeIf(List<QueuedChange>::isNotEmpty) ?: return@push
          accounts.api.push(session, pending.map(QueuedChange::change))
          journal.acknowledge(pending)
        }
      }
      run pull@{
        repeat(20) {
          currentCoroutineContext().ensureActive()
          if (accounts.owner != active) return false
          val cursor = (journal.status().getValue("cursor") as Number).toLong()
          val last = accounts.api.pull(session, cursor)
          // receive comes first, so `||` never skips it.
          changed = journal.receive(last) || changed
          // A page with fewer than 20 entries ends the pull; otherwise at most 20 pages are read
          // per round.
          if (last.size < 20) return@pull
        }
      }
      changed = journal.retryPending() || changed
      journal.applyPreferences()
      if (changed && accounts.owner == active) onChange()
      val status = journal.status()
      if (accounts.owner == active) accounts.update(
        AccountStatus(
          true,
          session.email,
          lastSync = System.currentTimeMillis(),
          pending = (status.getValue("pending") as Number).toLong(),
          unresolved = (status.getValue("unresolved") as Number).toLong(),
          sourcesUnlocked = accounts.sourceKey(ownerId) != null,
        ),
      )
      afterSync?.invoke()
      true
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (exception: Exception) {
      if (accounts.owner == active) {
        val current = accounts.status.value
        accounts.update(
          current.copy(
            syncing = false,
            error = if (exception is SourceFailure) exception.message.orEmpty() else "Synchronisation momentanément indisponible. Les données locales sont conservées.",
          ),
        )
      }
      false
    } finally {
      // finishSync also runs on the early `return false` exits inside the push and pull loops.
      accounts.finishSync(active)
    }
  }

  fun stop() { job?.cancel(); job = null }
}
