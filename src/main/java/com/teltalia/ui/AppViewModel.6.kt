package com.teltalia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.teltalia.CloudWorkspace
import com.teltalia.KbeApp
import com.teltalia.data.GuideMappingResult
import com.teltalia.domain.Media
import com.teltalia.domain.Programme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(UiState())
    private var catalogueJob: Job? = null
    private val workspace: CloudWorkspace
    val state: StateFlow<UiState> = _state
    suspend fun addReminder(m: Media, p: Programme, lead: Int) {
        withContext(Dispatchers.IO) {
            val s = _state.value
            getApplication<KbeApp>().guideReminders.add(m, p, s.profile, s.unlocked, lead)
        }
        // reload runs only after the IO write has finished, so it sees the new reminder.
        reload()
    }
    suspend fun removeReminder(entity: String) {
        withContext(Dispatchers.IO) {
            getApplication<KbeApp>().guideReminders.remove(entity, _state.value.profile.id)
        }
        reload()
    }
    suspend fun openReminder(entity: String): Media = withContext(Dispatchers.IO) {
        val s = _state.value
        getApplication<KbeApp>().guideReminders.open(entity, s.profile, s.unlocked)
    }
    suspend fun guideMapping(m: Media, query: String = ""): GuideMappingResult = withContext(Dispatchers.IO) {
        // require throws IllegalArgumentException for child profiles, so guide mapping never
        // reaches the database for them.
        require(!_state.value.profile.child)
        requireAccess(m)
        repo.db.guide.mapping(m, _state.value.profile.id, query)
    }
    suspend fun associateGuide(m: Media, hash: String) {
        withContext(Dispatchers.IO) {
            require(!_state.value.profile.child)
            requireAccess(m)
            repo.db.guide.associate(m, _state.value.profile.id, hash); refreshProgrammes()
            reload()
        }
    }
    suspend fun cachedProgrammes(channels: List<Media>, from: Long, to: Long): Map<String, List<Programme>> = withContext(Dispatchers.IO) {
        cachedProgrammesFetch(channels, s = _state.value, from = from, to = to)
    }
    fun moreCatalogue() {
        val current = _state.value
        // A failed load whose token no longer matches the current one cannot be paged, so the
        // whole query restarts with the current settings.
        if (current.catalogueError.isNotBlank() && current.catalogueLoadedToken != current.catalogueToken) return query(current.query, current.filter, current.category, current.catalogueBrowsing)
        // Paging is allowed only when no page is loading, browsing is on, the loaded results
        // belong to the current token and more pages remain.
        if (catalogueJob?.isActive == true || !current.catalogueBrowsing || current.catalogueLoadedToken != current.catalogueToken || !current.catalogueHasMore) return
        catalogueJob = viewModelScope.launch { loadMoreCatalogue(current) }
    }
    /**
     * The limit grows by 60 per call and is capped at 20000, so 19980 becomes 20000 rather than
     * 20040.
     */
    fun more() = task { _state.update { it.copy(limit = (it.limit + 60).coerceAtMost(20000)) }; reload() }
    fun retrySources() {
        workspace.synchronizeNow()
    }
}
