package com.teltalia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.teltalia.CloudWorkspace
import com.teltalia.data.Repository
import com.teltalia.domain.Media
import com.teltalia.domain.Source
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Throws ClassCastException unless the Application implements CloudWorkspace.
     */
    private val workspace: CloudWorkspace = (application as CloudWorkspace).appGraph
    val repo: Repository = workspace.repository
    private val _state = MutableStateFlow(UiState(sourceImports = workspace.sourceImports.value)); val state: StateFlow<UiState> = _state; private var sourceJob: Job? = null; private var replayProbeAt = 0L
    fun saveSource(source: Source) {
        val running = workspace.sourceImports.value[source.id]?.takeIf { it.loading }
        // Refuse only when the same source, unchanged, is already being loaded.
        if (running != null && _state.value.sources.any { it.id == source.id && it.config == source.config && it.name == source.name }) {
            message("Le catalogue de cette source est déjà en cours de chargement.")
            return
        }
        // Only one sync runs at a time; a second request is dropped without a message.
        if (sourceJob?.isActive == true) return
        sourceJob = task("Connexion à la source") { try {
            // The finally block runs under NonCancellable, so even a cancelled or failed sync
            // still waits for ready state.
            repo.sync(source) { message -> _state.update { it.copy(status = message) } }; reload(); message("Source synchronisée. Le catalogue est conservé sur cet appareil.") } finally { if (!_state.value.ready) withContext(NonCancellable) { awaitReady() } } }
    }
    fun cancelSync() { sourceJob?.cancel(); sourceJob = null; _state.update { it.copy(status = "") }; task { reload() } }
    fun sourceActive(source: Source) = task { repo.activateSource(source); reload() }
    fun deleteSource(source: Source) = task { withContext(Dispatchers.IO) { deleteSourceData(source) }; reload() }
    /**
     * Resetting replayProbeAt with the invalidation forces availability to be probed again against
     * the new guide.
     */
    fun epg(source: Source) = task("Import du guide XMLTV") { val count = repo.importEpg(source); message("$count programmes importés."); repo.replayAvailability.invalidate(); replayProbeAt = 0L; reload() }
    /**
     * Profile and toggle direction are read before the IO call, so reload runs only if the profile
     * is unchanged. CancellationException is rethrown so cancellation is never shown as an error
     * message.
     */
    fun watchLater(m: Media) = viewModelScope.launch { val profile = _state.value.profile.id; val enabled = !_state.value.watchlistIds.contains(m.id); try { withContext(Dispatchers.IO) { setWatchlist(profile, m, enabled) }; if (_state.value.profile.id == profile) reload() } catch (error: Exception) { if (error is CancellationException) throw error; message(Repository.safeError(error)) } }
}
