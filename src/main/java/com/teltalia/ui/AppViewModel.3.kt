package com.teltalia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.teltalia.data.Repository
import com.teltalia.domain.MediaKind
import com.teltalia.domain.canAccess
import com.teltalia.domain.preferredActiveSources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class AppViewModel(app: Application) : AndroidViewModel(app) {
    val repo = Repository.get(app)
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    private var followedWarmKey: String? = null
    private var followedWarmJob: Job? = null
    private var frenchWarmKey: String? = null
    private var frenchWarmJob: Job? = null
    private var replayProbeKey: String? = null
    private var replayProbeJob: Job? = null
    private var replayProbeAt = 0L

    private fun warmFollowedSeries() {
        val snap = _state.value
        val key = listOf(
            snap.profile.id,
            snap.follows.values.sortedBy { it.toString() }.toString(),
            snap.hidden.sorted().toString(),
            snap.unlocked.toString(),
            snap.sources.preferredActiveSources().map { "${it.id}:${it.syncedAt}" }.sorted().toString()
        ).joinToString("|")
        // The key sorts follows and hidden items, so a reordering alone does not restart loading.
        if (key == followedWarmKey) return
        followedWarmKey = key
        followedWarmJob?.cancel()
        _state.update { it.copy(followedLoading = true) }
        followedWarmJob = task {
            try {
                refreshFollows()
            } finally {
                // Only the job that still owns the current key clears the flag, so a cancelled
                // older job cannot hide the loading state of its replacement.
                if (followedWarmKey == key) _state.update { it.copy(followedLoading = false) }
            }
        }
    }

    private fun warmFrenchChannels() {
        val snap = _state.value
        // Including the cache version reloads rows whenever the French cache changes.
        val key = listOf(snap.profile.id, snap.hidden.sorted(), snap.unlocked, repo.db.frenchCacheVersion()).joinToString("|")
        if (key == frenchWarmKey) return
        frenchWarmJob?.cancel()
        frenchWarmKey = key
        _state.update { it.copy(frenchChannelsLoading = true) }
        frenchWarmJob = task {
            val rows = withContext(Dispatchers.IO) { loadFrenchRows() }
            _state.update { current ->
                if (current.profile.id != snap.profile.id || current.hidden != snap.hidden || current.unlocked != snap.unlocked || key != frenchWarmKey) return@update current
                val activeSourceIds = current.sources.preferredActiveSources().map { it.id }.toSet()
                // Filtering uses the sources current at apply time, not at request time.
                val french = rows.filter { it.sourceId in activeSourceIds && canAccess(it, current.profile, current.unlocked, current.hidden) }
                current.copy(
                    frenchChannelsLoading = false,
                    frenchRows = french,
                    liveChannels = if (current.filter == MediaKind.LIVE && current.liveSelection == "builtin:french-channels") french else current.liveChannels
                )
            }
        }
    }

    private fun verifyReplayInBackground() {
        val snapshot = _state.value
        if (!snapshot.ready) return
        val sourcesKey = listOf(
            snapshot.profile.id,
            snapshot.hidden.sorted().joinToString(),
            snapshot.unlocked.toString(),
            snapshot.sources.preferredActiveSources().map { "${it.id}:${it.syncedAt}:${it.config.hashCode()}" }.sorted().joinToString()
        ).joinToString("|")
        // An unchanged key is probed again only once the last probe has finished and is five minutes old.
        if (sourcesKey == replayProbeKey && (replayProbeJob?.isActive == true || System.currentTimeMillis() - replayProbeAt < 300_000L)) return
        replayProbeJob?.cancel()
        replayProbeKey = sourcesKey
        replayProbeAt = System.currentTimeMillis()
        replayProbeJob = task {
            // A call with a new key within 800 ms cancels this job before any verification work
            // starts.
            delay(800L)
            repo.replayAvailability.verify(snapshot.profile, snapshot.unlocked, snapshot.hidden)
            val available = withContext(Dispatchers.IO) { availableReplays(snapshot) }
            _state.update {
                // Results are dropped if a newer probe took over or access settings changed
                // meanwhile.
                if (replayProbeKey != sourcesKey || it.profile.id != snapshot.profile.id || it.hidden != snapshot.hidden || it.unlocked != snapshot.unlocked) return@update it
                it.copy(replays = available, replayEverAvailable = available.isNotEmpty())
            }
        }
    }

}
