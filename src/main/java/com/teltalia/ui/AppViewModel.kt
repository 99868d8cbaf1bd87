package com.teltalia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.teltalia.CloudWorkspace
import com.teltalia.KbeApp
import com.teltalia.data.ApplicationUpdates
import com.teltalia.data.FollowedCalendarRepository
import com.teltalia.data.ProgrammeRefresh
import com.teltalia.data.Repository
import com.teltalia.data.SettingsStore
import com.teltalia.domain.SeriesFollow
import com.teltalia.domain.SourceFailure
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

class AppViewModel(app: Application) : AndroidViewModel(app) {
    val workspace: CloudWorkspace = (app as KbeApp).workspace
    val repo: Repository = workspace.repository
    private val store: SettingsStore = workspace.settings
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private val updates = ApplicationUpdates(
        app = app,
        installationId = workspace.files.id,
        scope = viewModelScope,
        platform = "android"
    )
    val followedCalendar: FollowedCalendarRepository get() = workspace.followedCalendar

    init {
        viewModelScope.launch {
            // collectLatest cancels the previous block whenever either input changes, and
            // distinctUntilChanged means only an open/closed switch of the catalogue (a non-null
            // status) triggers it, not every state change.
            combine(_state.map { it.status != null }.distinctUntilChanged(), updates.state, ::Pair)
                .collectLatest { (catalogueOpen, update) ->
                    if (catalogueOpen) followedCalendar.trackStartupSeasons(viewModelScope)
                    // Recent programme ids are shown only while the catalogue is open; closing it
                    // clears them.
                    _state.update { current ->
                        current.copy(
                            appUpdate = update,
                            recentProgrammeIds = if (catalogueOpen) followedCalendar.recent.value else emptySet()
                        )
                    }
                }
        }
    }

    private val seasonNotices = SeasonNoticeCoordinator(viewModelScope, _state, followedCalendar, repo.db) { message ->
        _state.update { current -> current.copy(seasonNotice = message) }
    }
    private val programmeRefresh = ProgrammeRefresh()
    private val markerLock = Mutex()
    private var suggestionJob: Job? = null
    private var queryJob: Job? = null
    private var settingsJob: Job? = null
    private var startupJob: Job? = null
    private var catalogueJob: Job? = null
    private var followedWarmJob: Job? = null
    private var frenchWarmJob: Job? = null
    private var sourceJob: Job? = null
    private var replayProbeJob: Job? = null
    private var replayProbeAt = 0L
    @Volatile private var initialized = false
    private val reloadMutex = Mutex()
    private val profileWrites = Mutex()
    private val profileEpoch = AtomicLong()
    private val progressSequence = AtomicLong()
    private val favoriteEpoch = AtomicLong()
    private val favoriteWrites = Mutex()
    private val favoritePending = mutableMapOf<Pair<String, String>, Boolean>()
    private val followEpoch = AtomicLong()
    private val followWrites = Mutex()
    private val followPending = mutableMapOf<Pair<String, String>, SeriesFollow>()
    private val featuredByScope = mutableMapOf<String, String>()
    private var followedWarmKey = ""
    private var frenchWarmKey = ""
    private var replayProbeKey = ""

    /**
     * This block must stay below the job and key fields: startApplication() assigns startupJob and
     * settingsJob, and initializers placed after it would overwrite those assignments.
     */
    init {
        viewModelScope.launch {
            workspace.sourceImports.collect { imports ->
                _state.update { current -> current.copy(sourceImports = imports) }
            }
        }
        startApplication()
        viewModelScope.launch {
            // drop(1) skips the first emission, so only later revisions reset the warm key.
            repo.db.followRevision.drop(1).collectLatest {
                followedWarmKey = ""
            }
        }
        viewModelScope.launch {
            repo.db.discoveryRevision.drop(1).collectLatest {
                // Only discovery revisions after the first emission discard the cached featured
                // picks.
                featuredByScope.clear()
            }
        }
    }

    /** Marks an update read only while the given profile is still selected. */
    fun readAppUpdate(profile: String, version: String) {
        if (_state.value.profile.id == profile) updates.read(profile, version)
    }

    fun checkAppUpdate() {
        viewModelScope.launch {
            updates.check(force = true)
            message(
                updates.state.value.error.ifBlank {
                    updates.state.value.release?.let { "Mise à jour ${it.version} disponible." }
                        ?: "Votre application est à jour."
                }
            )
        }
    }

    fun readNotifications(profile: String, ids: Set<String>): Job =
        seasonNotices.read(profile, ids)

    suspend fun downloadAppUpdate(): File? {
        val file = updates.download()
        if (file == null) message(
            updates.state.value.error?.ifBlank { null } ?: "Aucune nouvelle mise à jour disponible."
        )
        return file
    }

    fun startApplication() {
        // Prevents overlapping startups; once the previous one finishes or fails, calling again
        // retries it.
        if (startupJob?.isActive == true) return
        startupJob = task("Lecture de vos préférences") {
            try {
                // Bounded wait for the local cache to load.
                withTimeout(45_000) { loadLocalCache() }
            } catch (e: TimeoutCancellationException) {
                // The timeout is rethrown as SourceFailure so it is reported as a failure, not
                // treated as a cancellation.
                throw SourceFailure(
                    "Le cache local met trop de temps à répondre. Réessayez sans désinstaller l’application : vos sources et progressions sont conservées."
                )
            }
            // Settings start once per ViewModel, while catalogue and programmes restart on every
            // retry.
            if (settingsJob == null) settingsJob = task { startupSettings() }
            task { startupCatalogue() }
            task { startupProgrammes() }
        }
    }

    private fun task(label: String = "", action: suspend () -> Unit): Job =
        viewModelScope.launch { runTask(label, action) }
}
