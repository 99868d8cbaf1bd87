/*
 * Keeps the notification list in the shared UI state in step with the followed-series calendar and
 * each profile's read marks. A profile-scoped input derived from the UI state drives calendar
 * loads, on every change and once a minute, skipped for child profiles. A combined stream of that
 * input, the calendar records, the database revision, today's date and a local counter recomputes
 * rows on the IO dispatcher and writes them back only if the input still matches. read hides ids
 * at once and holds them as pending until its database write ends, then triggers a recompute.
 */
package com.teltalia.ui

import com.teltalia.data.CatalogDb
import com.teltalia.data.FollowedCalendarRepository
import com.teltalia.domain.SeasonNotificationSource
import com.teltalia.domain.canAccess
import com.teltalia.domain.preferredActiveSources
import com.teltalia.domain.releasedSeasonNotifications
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

class SeasonNoticeCoordinator(
    private val scope: CoroutineScope,
    private val ui: MutableStateFlow<UiState>,
    private val calendar: FollowedCalendarRepository,
    private val db: CatalogDb,
    private val onError: (String) -> Unit,
) {
  // Ids marked read per profile whose database write has not finished yet.
  private val pending = ConcurrentHashMap<String, Set<String>>()
  /**
   * Counter bumped only to make the combine recompute; its value is ignored.
   */
  private val signal = MutableStateFlow(0L)

  init {
    scope.launch { calendar.cached() }
    scope.launch {
      while (isActive) {
        // Reloads every 60 000 ms from the state current at that moment, whether or not the input
        // changed.
        delay(60 * 1000)
        val current = input(ui.value)
        if (!current.profile.child) calendar.load(current.targets)
      }
    }
    scope.launch {
      // collectLatest cancels a load still running when a newer distinct input arrives.
      ui.map(::input).distinctUntilChanged().collectLatest { current ->
        if (!current.profile.child) calendar.load(current.targets)
      }
    }
    scope.launch {
      // Samples the date every 30 s; distinctUntilChanged passes only a new day, so rows refresh
      // within about 30 s of midnight.
      val today = flow {
        emit(LocalDate.now())
        while (currentCoroutineContext().isActive) {
          delay(30 * 1000)
          emit(LocalDate.now())
        }
      }.distinctUntilChanged()
      combine(
          ui.map(::input).distinctUntilChanged(),
          calendar.state.map { it.records }.distinctUntilChanged(),
          db.noticeRevision,
          today,
          signal,
      ) { current, records, _, currentDate, _ ->
        Triple(current, records, currentDate)
      }
          .collectLatest { (current, records, currentDate) ->
            val rows = withContext(Dispatchers.IO) {
              // Read ids are the stored ones plus pending ones, so ids hidden by read stay hidden
              // while their write is in flight.
              releasedSeasonNotifications(
                  current.targets,
                  current.follows,
                  records.mapValues { (_, record) ->
                    SeasonNotificationSource(record.show, record.seasons)
                  },
                  db.seasonReads(current.profile.id) +
                      pending[current.profile.id].orEmpty(),
                  currentDate,
              )
            }
            // Drops the rows if the input changed during the IO work, leaving the newer run to set
            // them.
            ui.update { state ->
              if (input(state) != current) state
              else state.copy(notifications = rows)
            }
          }
    }
  }

  fun read(profile: String, ids: Set<String>): Job =
      scope.launch {
        if (ui.value.profile.id != profile) return@launch
        // Only ids currently shown are marked; if none of the given ids are visible, nothing is
        // written.
        val visible = ui.value.notifications.map { it.id }.toSet().intersect(ids)
        if (visible.isEmpty()) return@launch
        pending[profile] = pending[profile].orEmpty() + visible
        ui.update { state ->
          if (state.profile.id != profile) state
          else
              state.copy(
                  notifications =
                      state.notifications.filterNot { it.id in visible },
              )
        }
        signal.update { it + 1 }
        try {
          withContext(Dispatchers.IO) {
            db.transaction { visible.forEach { db.putSeasonRead(profile, it) } }
          }
        } catch (error: CancellationException) {
          // Cancellation is rethrown so the job ends normally instead of reporting an error.
          throw error
        } catch (_: Exception) {
          onError("Les notifications n’ont pas pu être marquées comme lues. Réessayez.")
        } finally {
          // Runs on success or failure; afterwards read state for these ids comes from the
          // database alone.
          pending.computeIfPresent(profile) { _, current -> current - visible }
          signal.update { it + 1 }
        }
      }

  private fun input(state: UiState): NoticeScope {
    // Targets are followed series from a preferred active source that the profile may access.
    val active = preferredActiveSources(state.sources).map { it.id }.toSet()
    return NoticeScope(
        profile = state.profile,
        targets =
            state.followedSeries.filter { media ->
              state.follows[media.id]?.following == true &&
                  media.sourceId in active &&
                  canAccess(media, state.profile, state.unlocked, state.hidden)
            },
        follows = state.follows,
    )
  }
}
