package com.teltalia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.teltalia.KbeApp
import com.teltalia.data.ProgrammeRefresh
import com.teltalia.data.Repository
import com.teltalia.domain.CatalogueFilters
import com.teltalia.domain.MediaKind
import com.teltalia.reminders.GuideReminder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val programmeRefresh: ProgrammeRefresh

    private var queryJob: Job? = null
    private var catalogueJob: Job? = null
    private val _state: MutableStateFlow<UiState>
    val state: StateFlow<UiState>

    fun query(text: String, kind: MediaKind? = _state.value.filter, category: String = _state.value.category, catalogue: Boolean = _state.value.catalogueBrowsing) {
        // Catalogue paging is keyed to its query token; a new query resets the restore position.
        catalogueJob?.cancel()
        _state.update {
            // Filters survive only while the media kind stays the same; switching kind starts from
            // empty filters but keeps the watchlist setting.
            val filters = if (kind == it.filter) it.catalogueFilters else CatalogueFilters(watchlist = it.catalogueFilters.watchlist)
            it.copy(catalogueToken = it.catalogueToken + 1, catalogueRestoreIndex = 0, catalogueRestoreOffset = 0, catalogueFilters = filters, catalogueBrowsing = catalogue, query = text, filter = kind, category = category, catalogueLimit = 60, channels = if (kind == MediaKind.LIVE && it.liveSelection == "builtin:french-channels") it.frenchChannels else it.liveChannels, loading = catalogue, loadingMore = false, error = "")
        }
        queryJob?.cancel()
        queryJob = viewModelScope.launch {
            // Read after the token was bumped above, so a later query's token differs and this
            // job's error and loading results are then dropped.
            val token = _state.value.catalogueToken
            try {
                // Debounce: a newer call cancels this job during the 180 ms wait, so only the last
                // of rapid calls reaches reload().
                delay(180)
                reload()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (t: Exception) {
                val message = Repository.safeError(t)
                _state.update { if (it.catalogueToken == token) it.copy(error = message) else it }
            } finally {
                _state.update { if (it.catalogueToken == token) it.copy(loading = false) else it }
            }
        }
    }

    fun catalogueFilters(value: CatalogueFilters) {
        _state.update { it.copy(catalogueFilters = value) }
        val current = _state.value
        // Passing the current kind keeps the filters just set instead of resetting them.
        query(current.query, current.filter, current.category, current.catalogueBrowsing)
    }

    /**
     * Positions reported for an older token are ignored, so a stale list cannot overwrite the
     * restore point.
     */
    fun cataloguePosition(token: Long, index: Int, offset: Int) {
        _state.update {
            if (it.catalogueToken == token) it.copy(
                catalogueRestoreIndex = index,
                catalogueRestoreOffset = offset,
            ) else it
        }
    }

    fun catalogueFacets(): Job = task {
        val profile = _state.value
        _state.update { it.copy(facetsLoading = true) }
        try {
            val facets = withContext(Dispatchers.IO) { repo().facets(profile) }
            _state.update {
                // Facets are dropped if the profile or filter changed while loading.
                if (it.profile.id == profile.profile.id && it.filter == profile.filter) {
                    it.copy(catalogueFacets = facets)
                } else it
            }
        } finally {
            _state.update { it.copy(facetsLoading = false) }
        }
    }

    fun selectLive(selection: String) {
        if (selection == "builtin:french-channels") _state.update { it.copy(channels = it.frenchChannels) }
        val current = _state.value
        // No new query when this selection is already loaded for live.
        if (current.liveSelection == selection && current.filter == MediaKind.LIVE && current.liveChannels.isNotEmpty()) return
        _state.update {
            it.copy(
                channels = if (selection == "builtin:french-channels") it.frenchChannels else emptyList(),
                liveSelection = selection,
            )
        }
        query("", MediaKind.LIVE)
    }

    fun refreshProgrammes() {
        programmeRefresh.invalidate()
    }

    suspend fun reminders(): List<GuideReminder> = withContext(Dispatchers.IO) { getApplication<KbeApp>().guideReminders.list(_state.value.profile.id) }

}
