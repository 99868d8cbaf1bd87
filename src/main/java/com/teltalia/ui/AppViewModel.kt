/*
 * Keeps one observable UiState for every screen, which actions change either by patching _state
 * directly for immediate feedback or by running a viewModelScope task that writes to the
 * repository and then calls reload(). reload() builds a snapshot from the database on IO and
 * publishes it on the main thread, then starts keyed background jobs for followed series, French
 * channels, replay probes and suggestions. Optimistic edits to favorites, follows and profiles
 * bump epoch counters, so a snapshot taken before such an edit keeps the newer published values.
 * Most media methods check canAccess through requireAccess before reading or returning content.
 */
package com.teltalia.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.teltalia.CloudWorkspace
import com.teltalia.KbeApp
import com.teltalia.data.ApplicationUpdates
import com.teltalia.data.AvatarStore
import com.teltalia.data.FollowedCalendarRepository
import com.teltalia.data.GuideMappingResult
import com.teltalia.data.Network
import com.teltalia.data.ProgrammeRefresh
import com.teltalia.data.RefreshWorker
import com.teltalia.data.Repository
import com.teltalia.data.Settings
import com.teltalia.data.SettingsStore
import com.teltalia.data.canReplayProgramme
import com.teltalia.domain.CatalogueFilters
import com.teltalia.domain.ContinueEntry
import com.teltalia.domain.EpisodeContext
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.PersonalGroup
import com.teltalia.domain.PlaybackState
import com.teltalia.domain.Profile
import com.teltalia.domain.Programme
import com.teltalia.domain.SeriesFollow
import com.teltalia.domain.Source
import com.teltalia.domain.SourceFailure
import com.teltalia.domain.SourceKind
import com.teltalia.domain.Suggestion
import com.teltalia.domain.YouTubeTrailer
import com.teltalia.domain.canAccess
import com.teltalia.domain.categoryHidden
import com.teltalia.domain.categoryKey
import com.teltalia.domain.chooseHomeFeature
import com.teltalia.domain.continueEntries
import com.teltalia.domain.nextEpisodeAfter
import com.teltalia.domain.preferredActiveSources
import com.teltalia.domain.reachedResumeEnd
import com.teltalia.domain.seriesProgress
import com.teltalia.domain.stableId
import com.teltalia.domain.validProfileTheme
import com.teltalia.reminders.GuideReminder
import com.teltalia.remote.TransferReference
import com.teltalia.remote.TransferRequest
import com.teltalia.remote.parseTransferRequest
import com.teltalia.sync.LocalTransfer
import com.teltalia.sync.sourceFingerprint
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Holds the screen state. Until initialized is true, reload() takes the lock and returns without
 * touching the database. Also resolves media on both ends of a playback transfer between devices.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The Application must be a KbeApp or this cast throws at construction; repo and store are
     * read from this workspace once and kept for the ViewModel's life.
     */
    val workspace: CloudWorkspace = (app as KbeApp).workspace
    val repo: Repository = workspace.repository
    internal val store: SettingsStore = workspace.settings
    /**
     * Every published change goes through _state.update, which retries its lambda on contention,
     * so the lambdas below only compute a new copy from the state they are given.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Update checks are namespaced by the workspace files id and run in viewModelScope, so they
     * are cancelled together with the ViewModel.
     */
    internal val updates = ApplicationUpdates(
        context = app,
        namespace = workspace.files.id,
        scope = viewModelScope,
        channel = "android"
    )
    /**
     * Read through workspace on each access rather than cached in a field.
     */
    val followedCalendar: FollowedCalendarRepository get() = workspace.followedCalendar

    init {
        // Kotlin runs init blocks and property initializers in declaration order, so this block
        // starts before the fields declared below it are assigned.
        viewModelScope.launch {
            // collectLatest cancels the previous block whenever the profile or the update state
            // changes, and distinctUntilChanged means only a profile switch triggers it, not every
            // state change.
            combine(ProfileIdFlow(_state).distinctUntilChanged(), updates.state, ProfileUpdateCombiner())
                .collectLatest(UnreadStateUpdater(this@AppViewModel))
        }
    }

    /**
     * Notices post their text through this callback into the shared message field, the same one
     * message() writes.
     */
    private val seasonNotices = SeasonNoticeCoordinator(viewModelScope, _state, followedCalendar, repo.db) { message ->
        _state.update { current -> current.copy(message = message) }
    }
    /**
     * Shared by programmes(), which refreshes through it, and refreshProgrammes(), which
     * invalidates it before bumping guideRevision.
     */
    private val programmeRefresh = ProgrammeRefresh()
    /**
     * Serialises Jellyfin marker lookups in playbackMarkers.
     */
    private val markerLock = Mutex()
    /**
     * Each job field holds the last coroutine launched for one kind of work, so a new call can
     * cancel it, skip while it is active, or, for settingsJob, start it only once.
     */
    private var suggestionJob: Job? = null
    private var queryJob: Job? = null
    private var settingsJob: Job? = null
    private var startupJob: Job? = null
    private var catalogueJob: Job? = null
    private var followedWarmJob: Job? = null
    private var frenchWarmJob: Job? = null
    private var sourceJob: Job? = null
    private var replayProbeJob: Job? = null
    /**
     * Wall-clock time of the last replay probe launch; epg() resets it to zero so the next
     * verifyReplayInBackground call is not held back by the five-minute window.
     */
    private var replayProbeAt = 0L
    @Volatile internal var initialized = false
    /**
     * Serialises whole reloads and also guards featuredByScope, which reload() reads and writes
     * and the discovery collector clears.
     */
    internal val reloadMutex = Mutex()
    /**
     * Makes profile updates run one at a time, so each transaction reads the row left by the
     * previous one.
     */
    private val profileWrites = Mutex()
    // Epochs read at the start of a reload snapshot and handed on when the new state is published.
    private val profileEpoch = AtomicLong()
    /**
     * Raised during reload to at least the newest playback update time. Seeded with the clock so
     * generations stay comparable with updatedAt values already stored.
     */
    private val progressSequence = AtomicLong(System.currentTimeMillis())
    /**
     * Bumped before an optimistic favorite change and again when its write ends; reload() keeps
     * current.states instead of its snapshot when this counter moved during the snapshot.
     */
    private val favoriteEpoch = AtomicLong()
    /**
     * Lets only one favorite write reach the database at a time.
     */
    private val favoriteWrites = Mutex()
    // Optimistic favorite toggles not yet confirmed, keyed by profile id and media id.
    private val favoritePending = mutableMapOf<Pair<String, String>, Boolean>()
    /**
     * Same role as favoriteEpoch, but for follows and followedSeries in reload() and as the
     * staleness check in refreshFollows().
     */
    private val followEpoch = AtomicLong()
    /**
     * Lets only one follow write run at a time; refreshFollows() runs inside the same lock after
     * each write.
     */
    private val followWrites = Mutex()
    // Optimistic follow states per (profile, series) that are not yet persisted.
    private val followPending = mutableMapOf<Pair<String, String>, SeriesFollow>()
    // Featured media id per profile, visible sources, hidden set and unlock state.
    private val featuredByScope = mutableMapOf<String, String>()
    /**
     * Last key for which warmFollowedSeries launched work; an equal key makes the next call
     * return, and clearing it forces a rerun.
     */
    private var followedWarmKey = ""
    /**
     * Key of the last French channel load; cleared after a failed read so the next reload retries.
     */
    private var frenchWarmKey = ""
    /**
     * Key of the last replay probe; together with replayProbeAt it decides whether a new probe is
     * launched.
     */
    private var replayProbeKey = ""

    /**
     * Runs after every field above is assigned, so startApplication() and the collectors see
     * initialised locks, maps and keys.
     */
    init {
        viewModelScope.launch {
            // Mirrors the workspace's per-source import progress into the state for as long as the
            // ViewModel lives.
            workspace.sourceImports.collect { imports ->
                _state.update { current -> current.copy(sourceImports = imports) }
            }
        }
        // Startup is launched from construction, so the first ready state appears without the UI
        // having to ask.
        startApplication()
        viewModelScope.launch {
            // drop(1) skips the first emission, so only later follow revisions reset the key.
            repo.db.followRevision.drop(1).collectLatest {
                // An empty key differs from any computed key, so the next warmFollowedSeries call
                // reloads the followed series.
                followedWarmKey = ""
            }
        }
        viewModelScope.launch {
            repo.db.discoveryRevision.drop(1).collectLatest {
                // Clearing under reloadMutex avoids racing a reload that is reading or filling the
                // cache; the next reload then picks a fresh home feature for every scope.
                reloadMutex.withLock { featuredByScope.clear() }
            }
        }
    }

    /** Marks an update read only while the given profile is still selected. */
    fun readAppUpdate(profile: String, version: String) {
        // A call that arrives after a profile switch is dropped, so the update is not marked read
        // for a profile that is no longer shown.
        if (_state.value.profile.id == profile) updates.read(profile, version)
    }

    /**
     * Forces a check even if one ran recently and then reports the result as a single message.
     */
    fun checkAppUpdate() {
        viewModelScope.launch {
            // Suspends until the check completes, so the state read just below reflects this
            // check.
            updates.check(force = true)
            // A non-blank error wins; otherwise a pending release gives the "available" text with
            // its version, and no release gives the up-to-date text.
            message(
                updates.state.value.error.ifBlank {
                    updates.state.value.release?.let { "Mise à jour ${it.version} disponible." }
                        ?: "Votre application est à jour."
                }
            )
        }
    }

    /**
     * Returns the Job so a caller can wait until the notices are marked read.
     */
    fun readNotifications(profile: String, ids: Set<String>): Job =
        seasonNotices.read(profile, ids)

    /**
     * Returns null when nothing was downloaded and, in that case, also shows the stored error or a
     * default text.
     */
    suspend fun downloadAppUpdate(): File? {
        val file = updates.download()
        if (file == null) message(
            updates.state.value.error?.ifBlank { null } ?: "Aucune nouvelle mise à jour disponible."
        )
        return file
    }

    /**
     * A second call while startup is still running returns at once; after a failure or completion
     * it starts over.
     */
    fun startApplication() {
        if (startupJob?.isActive == true) return
        // Runs under the "reading preferences" label; the steps after the timeout run only once
        // the startup sequence has finished.
        startupJob = task("Lecture de vos préférences") {
            try {
                // Bounded wait for the local cache to load.
                withTimeout(45_000) { StartupSequence(this@AppViewModel).run() }
            } catch (e: TimeoutCancellationException) {
                // A TimeoutCancellationException is a CancellationException, so it is rethrown as
                // a SourceFailure carrying a readable message about the slow cache.
                throw SourceFailure(
                    "Le cache local met trop de temps à répondre. Réessayez sans désinstaller l’application : vos sources et progressions sont conservées."
                )
            }
            // The settings observer is started once, on the first startup that gets past the
            // sequence, and is kept across later restarts.
            if (settingsJob == null) settingsJob = task { SettingsObserver(this@AppViewModel).run() }
            // The prepare and delay steps run as separate tasks, so startupJob completes without
            // waiting for them.
            task { startApplicationPrepareStep(this@AppViewModel) }
            task { startApplicationDelayStep(this@AppViewModel) }
        }
    }

    /**
     * Every user action here funnels through runTask with an optional progress label, and the
     * returned Job lets callers await or cancel it.
     */
    private fun task(label: String = "", action: suspend () -> Unit): Job =
        viewModelScope.launch { runTask(label, action) }

    // Rebuilds the UI state from the database off the main thread, then publishes it on the main thread.
    suspend fun reload() = reloadMutex.withLock{if(initialized)withContext(Dispatchers.IO){val snapshotCoroutine=currentCoroutineContext();val favoriteVersion=favoriteEpoch.get();val followVersion=followEpoch.get();val profileVersion=profileEpoch.get();val old=_state.value;val profiles=repo.db.profiles();val profile=profiles.firstOrNull{it.id==old.settings.profile}?:profiles.firstOrNull()?:old.profile;val hidden=repo.db.hidden(profile.id);val sources=repo.db.sources();val syncingIds=sources.filter{it.active&&it.kind!=SourceKind.DEMO&&!repo.db.hasSourceCatalogue(it.id)}.map{it.id}.toSet();val visible=preferredActiveSources(sources).map{it.id}.toSet();val unlocked=old.unlocked&&old.profile.id==profile.id&&!profile.child;val replayReady=repo.replayAvailability.confirmedChannels(profile,unlocked,hidden);val replayAvailable=replayReady.isNotEmpty();val scope=listOf(profile.id,visible.sorted().joinToString(),hidden.sorted().joinToString(),unlocked.toString()).joinToString("|");val cachedFeature=featuredByScope[scope]?.let{repo.db.media(it)?.takeIf{f->f.sourceId in visible&&canAccess(f,profile,unlocked,hidden)}};val previousFeature=store.lastFeatured(profile.id);val feature=cachedFeature?:chooseHomeFeature(listOf(MediaKind.MOVIE,MediaKind.SERIES).flatMap{repo.db.items(it,limit=30,newest=true)}.filter{m->m.sourceId in visible&&canAccess(m,profile,unlocked,hidden)},previousFeature);feature?.let{featuredByScope[scope]=it.id};if(feature!=null&&feature.id!=previousFeature)store.rememberFeatured(profile.id,feature.id);val followedKeys=repo.db.follows(profile.id);val followedSeries=if(profile.id==old.profile.id)old.followedSeries else emptyList();val watchlistIds=repo.db.personal.ids(profile.id);val watchlist=watchlistIds.mapNotNull{repo.db.media(it)}.filter{it.sourceId in visible&&canAccess(it,profile,unlocked,hidden)}.distinctBy{if(it.kind==MediaKind.MOVIE)repo.db.films.knownKey(it,profile.id)else it.id};val states=repo.db.states(profile.id);progressSequence.updateAndGet{maxOf(it,states.values.maxOfOrNull{s->s.updatedAt}?:0L)};val cataloguePage=if(old.catalogueBrowsing)repo.db.catalogue.page(old.filter,old.query,old.category,old.catalogueFilters,profile,unlocked,old.limit+1){snapshotCoroutine.ensureActive()} else null;val browse=cataloguePage?.items?:if(!old.catalogueBrowsing&&old.filter==null&&old.query.isEmpty()&&old.category.isEmpty())listOf(MediaKind.MOVIE,MediaKind.SERIES,MediaKind.LIVE).flatMap{repo.db.items(it,limit=(old.limit/3).coerceAtLeast(1),newest=old.settings.newest)} else repo.db.items(old.filter,old.query,old.category,limit=old.limit+if(old.catalogueBrowsing)1 else 0,newest=old.settings.newest);val local=if(!old.catalogueBrowsing&&old.query.isEmpty()&&old.category.isEmpty())states.values.filter{it.favorite||it.positionMs>0}.sortedByDescending{it.updatedAt}.take(40).mapNotNull{repo.db.media(it.mediaId)}.filter{(old.filter==null||it.kind==old.filter)&&it.sourceId in visible} else emptyList();val items=(browse.take(old.limit)+local).distinctBy{it.id}.filter{it.sourceId in visible&&canAccess(it,profile,unlocked,hidden)}.distinctBy{if(!old.catalogueBrowsing&&it.kind==MediaKind.MOVIE)repo.db.films.knownKey(it,profile.id)else it.id};val resume=repo.db.resumeMedia(profile.id).filter{it.sourceId in visible};val parentIds=resume.map{it.parentId}.filter{it.isNotEmpty()}.distinct().take(20);val withParents=resume+parentIds.mapNotNull{repo.db.media(it)};val continuing=continueEntries(withParents.filter{m->m.sourceId in visible&&canAccess(m,profile,unlocked,hidden)},states);val typedCategories=listOf(MediaKind.LIVE,MediaKind.MOVIE,MediaKind.SERIES).associateWith{repo.db.categories(it)};val french=(if(old.filter==MediaKind.LIVE)repo.db.frenchChannels() else old.frenchChannels).filter{it.sourceId in visible&&canAccess(it,profile,unlocked,hidden)};val categories=repo.db.categories();val coverage=repo.db.metadataCoverage();val indexing=repo.db.hasPendingIndex();val groups=repo.db.groups(profile.id);val liveStoredItems=if(old.filter==MediaKind.LIVE)(if(old.liveSelection=="builtin:french-channels")french else repo.db.liveSelection(old.liveSelection,profile.id,groups,old.limit)).filter{it.sourceId in visible&&canAccess(it,profile,unlocked,hidden)} else old.liveChannels.filter{it.sourceId in visible&&canAccess(it,profile,unlocked,hidden)};val snapshotSeries=(items+watchlist).filter{it.kind==MediaKind.SERIES}.distinctBy{it.id};val summaries=snapshotSeries.associate{it.id to repo.db.seriesSummary(it,profile,unlocked)};withContext(Dispatchers.Main.immediate)
{
// Back on the main thread after the IO snapshot, current may already hold edits made during the
// snapshot. The snapshot asks the catalogue for old.limit + 1 rows only to learn whether more
// exist: with limit 60, a page of 61 gives catalogueHasMore true while media keeps the first 60.
// The home feature is cached per scope key (profile, visible sources, hidden set, unlock) and is
// chosen again only when that entry is missing or no longer accessible.
val current=_state.value
// A moved profileEpoch means updateProfile published during the snapshot; for example, the
// snapshot read 4 and the counter is now 5, so current.profiles is kept over the older rows.
val latestProfiles=current.profiles.takeIf{profileEpoch.get()!=profileVersion}?:profiles
// Only favorite changes guard states; playback progress has its own write path and is not tracked
// by this counter.
val latestProgress=current.states.takeIf{favoriteEpoch.get()!=favoriteVersion}?:states
// follows and followedSeries share one counter, so both keep their optimistic values or both take
// the snapshot, and they stay paired.
val latestFollows=current.follows.takeIf{followEpoch.get()!=followVersion}?:followedKeys
// Without a follow change the snapshot's followedSeries is the old list for the same profile, or
// empty after a profile switch, until warmFollowedSeries fills it.
val latestFollowedSeries=current.followedSeries.takeIf{followEpoch.get()!=followVersion}?:followedSeries
// Copies from current, not the snapshot's old state, so fields not listed here (filter, query,
// limit, settings) keep any change made during the reload. update ignores its argument; the whole
// state is replaced. A lock or unlock made during the reload is kept as well.
val state=current.copy(ready=true,profiles=latestProfiles,profile=profile,states=latestProgress,seriesProgress=summaries,follows=latestFollows,followedSeries=latestFollowedSeries,catalogueLoadedToken=old.catalogueToken,catalogueHasMore=(cataloguePage?.items?.size?:0)>old.limit,catalogueTotal=cataloguePage?.total?:0,liveChannels=liveStoredItems,featured=feature,replayAvailable=replayAvailable,replayChannels=replayReady,sources=sources,missingCatalogues=syncingIds,media=items,watchlistIds=watchlistIds,watchlist=watchlist,frenchChannels=french,categories=categories,categoriesByKind=typedCategories,continuing=continuing,metadata=coverage,indexing=indexing,hidden=hidden,groups=groups,unlocked=current.unlocked&&current.profile.id==profile.id&&!profile.child);_state.update{state}
// Background work keyed on the published state; each step returns at once when its key is unchanged.
updateSuggestions();warmFollowedSeries();warmFrenchChannels();verifyReplayInBackground()
}}}

    /**
     * Reloads followed series when the profile, follow states, hidden set, unlock or the active
     * sources' sync times change.
     */
    private fun warmFollowedSeries() {
        val snap = _state.value
        // Follow values are sorted by their string form, so the key does not depend on map
        // iteration order.
        val key = listOf(
            snap.profile.id,
            snap.follows.values.sortedBy { it.toString() }.toString(),
            snap.hidden.sorted().toString(),
            snap.unlocked.toString(),
            preferredActiveSources(snap.sources).map { "${it.id}:${it.syncedAt}" }.sorted().toString()
        ).joinToString("|")
        if (key == followedWarmKey) return
        followedWarmKey = key
        // The previous load is cancelled before the loading flag is raised for the new key.
        followedWarmJob?.cancel()
        _state.update { it.copy(followedLoading = true) }
        followedWarmJob = task {
            try {
                refreshFollows()
            } finally {
                // Only the job whose key is still current clears the flag, so an older cancelled
                // job cannot hide the spinner of a newer one.
                if (followedWarmKey == key) _state.update { it.copy(followedLoading = false) }
            }
        }
    }

    /**
     * Loads French channels on IO whenever the profile, hidden set, unlock state or the database's
     * French cache version changes.
     */
    private fun warmFrenchChannels() {
        val snap = _state.value
        val key = listOf(snap.profile.id, snap.hidden.sorted(), snap.unlocked, repo.db.frenchCacheVersion()).joinToString("|")
        if (key == frenchWarmKey) return
        // The previous job is cancelled before the key is replaced, so its error path sees a
        // different key and leaves the new flag alone.
        frenchWarmJob?.cancel()
        frenchWarmKey = key
        _state.update { it.copy(frenchLoading = true) }
        frenchWarmJob = task {
            val rows = try {
                withContext(Dispatchers.IO) { frenchChannelRows() }
            } catch (e: Exception) {
                // A failed read clears the loading flag and forgets the key so a later call retries.
                if (frenchWarmKey == key) {
                    frenchWarmKey = ""
                    _state.update { it.copy(frenchLoading = false) }
                }
                // The error is rethrown after cleanup so the task reports it.
                throw e
            }
            _state.update { current ->
                if (current.profile.id != snap.profile.id || current.hidden != snap.hidden || current.unlocked != snap.unlocked || key != frenchWarmKey) return@update current
                // Filtering uses the current sources and access state, not the snapshot's, so a
                // source disabled meanwhile is excluded.
                val activeSourceIds = preferredActiveSources(current.sources).map { it.id }.toSet()
                val french = rows.filter { it.sourceId in activeSourceIds && canAccess(it, current.profile, current.unlocked, current.hidden) }
                current.copy(
                    frenchLoading = false,
                    frenchChannels = french,
                    liveChannels = if (current.filter == MediaKind.LIVE && current.liveSelection == "builtin:french-channels") french else current.liveChannels
                )
            }
        }
    }

    /**
     * Probes replay availability for the active sources in the background and publishes the
     * confirmed channel list.
     */
    private fun verifyReplayInBackground() {
        val snapshot = _state.value
        if (!snapshot.ready) return
        // The config hash is part of the key, so editing a source's settings triggers a new probe
        // even when its sync time is unchanged.
        val sourcesKey = listOf(
            snapshot.profile.id,
            snapshot.hidden.sorted().joinToString(),
            snapshot.unlocked.toString(),
            preferredActiveSources(snapshot.sources).map { "${it.id}:${it.syncedAt}:${it.config.hashCode()}" }.sorted().joinToString()
        ).joinToString("|")
        // An unchanged key is probed again only once the last probe has finished and is five minutes old.
        if (sourcesKey == replayProbeKey && (replayProbeJob?.isActive == true || System.currentTimeMillis() - replayProbeAt < 300_000L)) return
        // Example: a probe with the same key that finished two minutes ago returned above, while
        // one finished six minutes ago lets this new probe start.
        replayProbeJob?.cancel()
        replayProbeKey = sourcesKey
        replayProbeAt = System.currentTimeMillis()
        replayProbeJob = task {
            // The short pause lets a burst of reloads cancel this job before any network probing
            // starts.
            delay(800L)
            repo.replayAvailability.verify(snapshot.profile, snapshot.unlocked, snapshot.hidden)
            // The confirmed list is read back from the repository after verify() has updated it.
            val available = withContext(Dispatchers.IO) { confirmedReplayChannels(snapshot) }
            _state.update {
                // The result is discarded if a newer probe took over or the profile, hidden set or
                // unlock changed meanwhile.
                if (replayProbeKey != sourcesKey || it.profile.id != snapshot.profile.id || it.hidden != snapshot.hidden || it.unlocked != snapshot.unlocked) return@update it
                it.copy(replayChannels = available, replayAvailable = available.isNotEmpty())
            }
        }
    }

    /**
     * Each call cancels the pending computation, so only the last call in a burst produces
     * suggestions.
     */
    private fun updateSuggestions() {
        suggestionJob?.cancel()
        suggestionJob = viewModelScope.launch {
            delay(1000) // Débounce des demandes rapprochées
            val initial = _state.value
            // Before startup publishes a ready state there is nothing to base suggestions on.
            if (!initial.ready) return@launch
            val computed = suggestionsFor(initial, null)
            _state.update { current ->
                if (initial.profile.id != current.profile.id || initial.unlocked != current.unlocked || initial.hidden != current.hidden) {
                    current
                } else {
                    // Access is checked again against the current state before the suggestions are
                    // shown.
                    current.copy(suggestions = computed.filter { canAccess(it.media, current.profile, current.unlocked, current.hidden) })
                }
            }
        }
    }

    /**
     * Suggestion building runs on IO, with context narrowing the suggestions to one media item
     * when set.
     */
    private suspend fun suggestionsFor(ui: UiState, context: Media?): List<Suggestion> = withContext(Dispatchers.IO) {
        suggestionsForSnapshot(ui, this@AppViewModel, context)
    }

    suspend fun related(m: Media): List<Suggestion> {
        // Throws IllegalArgumentException for locked content before any database read.
        requireAccess(m)
        val ui = _state.value
        // Fresh playback states from the database replace the published ones, so the relations
        // reflect the latest progress.
        val states = withContext(Dispatchers.IO) { repo.db.states(ui.profile.id) }
        // The stored row is preferred over the argument, falling back to the argument when it is
        // no longer stored.
        val baseMedia = withContext(Dispatchers.IO) { repo.db.media(m.id) ?: m }
        val activeUi = ui.copy(states = states)
        return suggestionsFor(activeUi, baseMedia).take(8)
    }

    /**
     * scheduleMetadataRefresh reports whether a refresh could be started, and the message shown
     * depends on it.
     */
    fun refreshMetadata(): Job = task {
        val started = withContext(Dispatchers.IO) { scheduleMetadataRefresh() }
        message(
            if (started) {
                "Enrichissement des acteurs et bandes-annonces demandé. Les données disponibles sont indexées progressivement."
            } else {
                "L’enrichissement des fiches est temporairement indisponible. Votre catalogue reste accessible ; réessayez plus tard."
            }
        )
    }

    suspend fun associateTrailer(
        m: Media,
        link: String,
    ): Media =
        withContext(Dispatchers.IO) {
            requireAccess(m)
            // Trailers are refused for child profiles with IllegalArgumentException; the access
            // check runs first.
            require(!_state.value.profile.child) { "Les bandes-annonces YouTube sont réservées aux profils adultes." }
            // A link from which no video id can be extracted is rejected before anything is
            // written.
            val id = YouTubeTrailer.videoId(link) ?: throw SourceFailure("Lien YouTube invalide.")
            repo.db.setTrailer(m, id)
            // The row is read again so the caller gets the stored trailer; a row deleted meanwhile
            // raises SourceFailure.
            repo.db.media(m.id) ?: throw SourceFailure("Contenu supprimé.")
        }

    /**
     * Stores the live queue used for channel switching, keeping only LIVE items from active
     * sources that the profile may see.
     */
    fun liveQueue(items: List<Media>) {
        val ui = _state.value
        val enabled = preferredActiveSources(ui.sources).map { it.id }.toSet()

        // Mémorise la file live accessible et active.
        val queue =
            items.filter {
                it.kind == MediaKind.LIVE &&
                    it.sourceId in enabled &&
                    canAccess(it, ui.profile, ui.unlocked, ui.hidden)
            }
        _state.update {
            // Returning the same state when the queue is equal leaves the flow value untouched, so
            // collectors are not woken.
            if (it.liveQueue == queue) {
                it
            } else {
                it.copy(liveQueue = queue)
            }
        }
    }

    /**
     * An empty string clears the message, which is how clearMessage works.
     */
    fun message(value: String) =
        _state.update { it.copy(message = value) }

    fun clearMessage() {
        message("")
    }

    /**
     * Default arguments read the state at call time, so query(text) keeps the current filter,
     * category and browse mode.
     */
    fun query(text: String, kind: MediaKind? = _state.value.filter, category: String = _state.value.category, catalogue: Boolean = _state.value.catalogueBrowsing) {
        // Catalogue paging is keyed to its query token; a new query resets the restore position.
        catalogueJob?.cancel()
        _state.update {
            // Changing the media kind resets the catalogue filters but keeps the watchlist flag;
            // the same kind keeps all filters.
            val filters = if (kind == it.filter) it.catalogueFilters else CatalogueFilters(watchlist = it.catalogueFilters.watchlist)
            // The token is bumped and the limit goes back to 60, so paging, scroll restore and
            // loading state all start fresh for this query.
            it.copy(catalogueToken = it.catalogueToken + 1, catalogueScrollIndex = 0, catalogueScrollOffset = 0, catalogueFilters = filters, catalogueBrowsing = catalogue, query = text, filter = kind, category = category, limit = 60, liveChannels = if (kind == MediaKind.LIVE && it.liveSelection == "builtin:french-channels") it.frenchChannels else it.liveChannels, catalogueLoading = catalogue, catalogueError = "")
        }
        queryJob?.cancel()
        // The 180 ms delay debounces typing: each new query cancels the previous job before it
        // reaches reload().
        queryJob = viewModelScope.launch {
            // The token is read after the update above, so it identifies this query.
            val token = _state.value.catalogueToken
            try {
                delay(180)
                reload()
            } catch (cancelled: CancellationException) {
                // A cancelled query is superseded, so it must not write an error.
                throw cancelled
            } catch (t: Exception) {
                val message = Repository.safeError(t)
                // Errors are shown only if no newer query has replaced this token.
                _state.update { if (it.catalogueToken == token) it.copy(catalogueError = message) else it }
            } finally {
                // Example: query A holds token 7 and query B bumps it to 8; A's cleanup sees 8 and
                // leaves the loading flag that B set.
                _state.update { if (it.catalogueToken == token) it.copy(catalogueLoading = false) else it }
            }
        }
    }

    fun catalogueFilters(value: CatalogueFilters) {
        // Writing the filters first keeps them, since query() then sees an unchanged kind and
        // copies them over.
        _state.update { it.copy(catalogueFilters = value) }
        val current = _state.value
        query(current.query, current.filter, current.category, current.catalogueBrowsing)
    }

    fun cataloguePosition(token: Long, index: Int, offset: Int) {
        // Positions reported for an older token are ignored, so a late scroll event cannot restore
        // a position into new results.
        _state.update {
            if (it.catalogueToken == token) it.copy(
                catalogueScrollIndex = index,
                catalogueScrollOffset = offset,
            ) else it
        }
    }

    /**
     * Loads catalogue facets for the state at call time and applies them only if the same profile
     * and filter are still shown.
     */
    fun catalogueFacets(): Job = task {
        val profile = _state.value
        _state.update { it.copy(catalogueFacetsLoading = true) }
        try {
            val facets = withContext(Dispatchers.IO) { FacetsLoader(this@AppViewModel, profile)(this) }
            _state.update {
                if (it.profile.id == profile.profile.id && it.filter == profile.filter) {
                    it.copy(catalogueFacets = facets)
                } else it
            }
        } finally {
            // The loading flag is cleared even when loading fails or the result is discarded.
            _state.update { it.copy(catalogueFacetsLoading = false) }
        }
    }

    fun selectLive(selection: String) {
        // The French list is copied in before the check below, so a French selection already on
        // screen returns without a new query.
        if (selection == "builtin:french-channels") _state.update { it.copy(liveChannels = it.frenchChannels) }
        val current = _state.value
        // Example: filter LIVE, selection unchanged and channels present means nothing needs to
        // reload.
        if (current.liveSelection == selection && current.filter == MediaKind.LIVE && current.liveChannels.isNotEmpty()) return
        _state.update {
            it.copy(
                liveChannels = if (selection == "builtin:french-channels") it.frenchChannels else emptyList(),
                liveSelection = selection,
            )
        }
        // Switches to the LIVE filter with an empty search, which bumps the catalogue token and
        // reloads.
        query("", MediaKind.LIVE)
    }

    fun refreshProgrammes() {
        // Invalidation comes first, so reads triggered by the revision bump do not reuse refresh
        // state from before.
        programmeRefresh.invalidate()
        // Screens key their guide reads on guideRevision, so they read the programmes again.
        _state.update { it.copy(guideRevision = it.guideRevision + 1) }
    }

    /**
     * Lists the reminders for the current profile on IO.
     */
    suspend fun reminders(): List<GuideReminder> = withContext(Dispatchers.IO) { getApplication<KbeApp>().guideReminders.list(_state.value.profile.id) }

    /**
     * Adds a guide reminder with the current profile and unlock state, then reloads so the
     * published state reflects it.
     */
    suspend fun addReminder(m: Media, p: Programme, lead: Int) {
        withContext(Dispatchers.IO) {
            val s = _state.value
            getApplication<KbeApp>().guideReminders.add(m, p, s.profile, s.unlocked, lead)
        }
        reload()
    }
    suspend fun removeReminder(entity: String) {
        withContext(Dispatchers.IO) {
            getApplication<KbeApp>().guideReminders.remove(entity, _state.value.profile.id)
        }
        reload()
    }
    /**
     * Resolves a reminder to its media using the current profile and unlock state.
     */
    suspend fun openReminder(entity: String): Media = withContext(Dispatchers.IO) {
        val s = _state.value
        getApplication<KbeApp>().guideReminders.open(entity, s.profile, s.unlocked)
    }
    /**
     * Child profiles cannot map guides; the access check follows that one.
     */
    suspend fun guideMapping(m: Media, query: String = ""): GuideMappingResult = withContext(Dispatchers.IO) {
        require(!_state.value.profile.child)
        requireAccess(m)
        repo.db.guide.mapping(m, _state.value.profile.id, query)
    }
    suspend fun associateGuide(m: Media, hash: String) {
        withContext(Dispatchers.IO) {
            require(!_state.value.profile.child)
            requireAccess(m)
            // Programmes are invalidated and the state reloaded from inside the IO block, so the
            // call returns only after both.
            repo.db.guide.associate(m, _state.value.profile.id, hash); refreshProgrammes()
            reload()
        }
    }
    /**
     * Reads stored programmes for the channels within [from, to] on IO.
     */
    suspend fun cachedProgrammes(channels: List<Media>, from: Long, to: Long): Map<String, List<Programme>> = withContext(Dispatchers.IO) {
        CachedProgrammesLoader(channels, this@AppViewModel, from, to)(this)
    }
    fun moreCatalogue() {
        val current = _state.value
        // After a failed query whose results never loaded, asking for more reruns the query
        // instead of paging.
        if (current.catalogueError.isNotBlank() && current.catalogueLoadedToken != current.catalogueToken) return query(current.query, current.filter, current.category, current.catalogueBrowsing)
        // Paging needs catalogue browsing, loaded results for the current token, more rows
        // available and no page request already running.
        if (catalogueJob?.isActive == true || !current.catalogueBrowsing || current.catalogueLoadedToken != current.catalogueToken || !current.catalogueHasMore) return
        // The state at call time is passed on, so the page request works from that snapshot.
        catalogueJob = viewModelScope.launch { moreCatalogue(current) }
    }
    /**
     * Each step adds 60 rows and is capped at 20000; for example, 19980 becomes 20000 and stays
     * there.
     */
    fun more() = task { _state.update { it.copy(limit = (it.limit + 60).coerceAtMost(20000)) }; reload() }
    fun retrySources() {
        // Asks the workspace to synchronise the sources at once.
        workspace.synchronizeNow()
    }

    /**
     * Starts a source sync unless that same source is already being imported or another sync job
     * is running.
     */
    fun saveSource(source: Source) {
        val running = workspace.sourceImports.value[source.id]?.takeIf { it.loading }
        // Refuse only when the same source, unchanged, is already being loaded.
        if (running != null && _state.value.sources.any { it.id == source.id && it.config == source.config && it.name == source.name }) {
            message("Le catalogue de cette source est déjà en cours de chargement.")
            return
        }
        // While another sync runs the call is ignored without a message.
        if (sourceJob?.isActive == true) return
        sourceJob = task("Connexion à la source") { try {
            // If the state is not ready when the sync ends or is cancelled, the job waits under
            // NonCancellable until startup has published a ready state.
            repo.sync(source) { message -> _state.update { it.copy(busy = message) } }; reload(); message("Source synchronisée. Le catalogue est conservé sur cet appareil.") } finally { if (!_state.value.ready) withContext(NonCancellable) { awaitReady() } } }
    }
    // Suspends until startup has published its first ready state.
    private suspend fun awaitReady() {
        // Returns at once if the current state is already ready.
        state.first { it.ready }
    }
    /**
     * Cancels the running sync, clears its progress text and reloads so the state reflects what
     * was stored before the cancel.
     */
    fun cancelSync() { sourceJob?.cancel(); sourceJob = null; _state.update { it.copy(busy = "") }; task { reload() } }
    fun sourceActive(source: Source) = task { repo.activateSource(source); reload() }
    fun deleteSource(source: Source) = task { withContext(Dispatchers.IO) { deleteSourceNow(source) }; reload() }
    /**
     * The replay cache is invalidated and the probe timer reset, so the reload after import probes
     * replay again.
     */
    fun epg(source: Source) = task("Import du guide XMLTV") { val count = repo.importEpg(source); message("$count programmes importés."); repo.replayAvailability.invalidate(); replayProbeAt = 0L; reload() }
    /**
     * Toggles the watchlist entry based on the published ids; the reload is skipped if the profile
     * changed during the write, and non-cancellation errors become a message.
     */
    fun watchLater(m: Media) = viewModelScope.launch { val profile = _state.value.profile.id; val enabled = !_state.value.watchlistIds.contains(m.id); try { withContext(Dispatchers.IO) { applyWatchLater(profile, m, enabled) }; if (_state.value.profile.id == profile) reload() } catch (error: Exception) { if (error is CancellationException) throw error; message(Repository.safeError(error)) } }

    /**
     * Toggles a favorite optimistically, then persists it; a failed write rolls back unless a
     * newer toggle has replaced it.
     */
    fun favorite(m: Media): Job {
        val pid = _state.value.profile.id
        // Media without stored playback state starts from a blank state for this profile.
        val old = _state.value.states[m.id] ?: PlaybackState(pid, m.id)
        val next = !old.favorite
        val key = pid to m.id
        // Bumped before the optimistic edit, so a reload whose snapshot is already underway keeps
        // this change instead of its stale states.
        favoriteEpoch.incrementAndGet()
        // Records the value this call wants, so a failing write can tell whether it is still the
        // latest toggle.
        synchronized(favoritePending) { favoritePending[key] = next }
        _state.update { current -> current.copy(states = current.states + (m.id to old.copy(favorite = next))) }
        // Suggestions depend on favorites, so they are recomputed after the debounce.
        updateSuggestions()
        return task {
            // Writes run one at a time in the order they take the lock.
            favoriteWrites.withLock {
                try {
                    withContext(Dispatchers.IO) { setFavorite(pid, m, next) }
                } catch (e: Exception) {
                    if (e is CancellationException) {
                        throw e
                    }
                    // Roll back to the stored value unless a newer toggle has replaced this one.
                    val stored = withContext(Dispatchers.IO) { isFavoriteStored(pid, m) }
                    // Example: toggle to true, then quickly to false; if the first write fails the
                    // pending value is false, so no rollback happens and the second toggle
                    // decides.
                    val stillPending = synchronized(favoritePending) { favoritePending[key] == next }
                    if (stillPending) _state.update { current ->
                        if (current.profile.id == pid) {
                            current.copy(
                                states = current.states + (m.id to (current.states[m.id]
                                    ?: old).copy(favorite = stored))
                            )
                        } else {
                            current
                        }
                    }
                    throw e
                } finally {
                    // Bumped again after the write, so a reload started during the write still
                    // keeps the published value.
                    favoriteEpoch.incrementAndGet()
                    // Only this call's own pending entry is removed; a newer toggle's entry stays.
                    synchronized(favoritePending) { if (favoritePending[key] == next) favoritePending.remove(key) }
                }
            }
        }
    }

    /**
     * Reloads follow states and followed series for the profile and publishes them, overlaid with
     * pending follows.
     */
    internal suspend fun refreshFollows() {
        val before = _state.value
        val version = followEpoch.get()
        val follows = withContext(Dispatchers.IO) { repo.db.follows(before.profile.id) }
        val baseline = withContext(Dispatchers.IO) { repo.db.followedSeries(before.profile.id) }
        withContext(Dispatchers.Main.immediate) {
            _state.update { now ->
                if (now.profile.id != before.profile.id || now.settings.profile != before.settings.profile || followEpoch.get() != version) {
                    return@update now
                }
                // Pending optimistic follows override the stored ones, so an unsaved toggle
                // survives a refresh.
                val merged = follows.toMutableMap()
                synchronized(followPending) {
                    followPending.filterKeys { it.first == now.profile.id }
                        .forEach { (key, value) -> merged[key.second] = value }
                }
                // Series already shown are merged with the stored list, then kept only if
                // followed, on an active source and accessible.
                val eligible = (baseline + now.followedSeries).distinctBy { it.id }.filter { show ->
                    val follow = merged[show.id]
                    follow?.following == true &&
                            show.sourceId in preferredActiveSources(now.sources).map { it.id } &&
                            canAccess(show, now.profile, now.unlocked, now.hidden)
                }
                // Clearing followedLoading here ends the spinner that warmFollowedSeries raised.
                now.copy(follows = merged, followedSeries = eligible, followedLoading = false)
            }
        }
    }

    /**
     * Toggles following of a series optimistically, then persists it and refreshes from storage.
     */
    fun follow(media: Media): Job {
        // Only series can be followed; other kinds throw IllegalArgumentException before any state
        // changes.
        require(media.kind == MediaKind.SERIES)
        requireAccess(media)
        val profile = _state.value.profile.id
        val existing = _state.value.follows[media.id]
        // The timestamp makes each toggle a distinct value, so pending entries from two toggles
        // never compare equal.
        val desired = SeriesFollow(media.id, !(existing?.following ?: false), System.currentTimeMillis())
        // Bumped before the optimistic update, so in-flight reloads and refreshFollows keep it.
        followEpoch.incrementAndGet()
        synchronized(followPending) { followPending[profile to media.id] = desired }
        _state.update { current ->
            current.copy(
                follows = current.follows + (media.id to desired),
                followedSeries = if (desired.following) (current.followedSeries + media).distinctBy { it.id }
                    else current.followedSeries.filterNot { it.id == media.id }
            )
        }
        return task {
            followWrites.withLock {
                try {
                    // On failure the exception propagates, and the finally block still refreshes,
                    // so the state falls back to stored follows.
                    withContext(Dispatchers.IO) { putFollowNow(profile, desired) }
                } finally {
                    // Bumped before refreshFollows, which reads the counter at its start, so that
                    // refresh is not discarded as stale.
                    followEpoch.incrementAndGet()
                    synchronized(followPending) { if (followPending[profile to media.id] == desired) followPending.remove(profile to media.id) }
                    refreshFollows()
                }
            }
        }
    }
    /**
     * Removes a continue-watching entry from the list at once, then hides it in storage for the
     * profile read at call time.
     */
    fun removeContinue(entry: ContinueEntry): Job = task {
        val profile = _state.value.profile.id
        // Drop the entry from the visible list before the background removal.
        _state.update { snapshot -> snapshot.copy(continuing = snapshot.continuing.filterNot { it.display.id == entry.display.id }) }
        withContext(Dispatchers.IO) { repo.db.hideContinue(profile, entry.display) }
    }

    /**
     * Marks media, a season or a value as watched using a snapshot of the state, then reloads.
     */
    fun watched(m: Media, season: Int? = null, value: Boolean? = null): Job = task {
        val snapshot = _state.value
        val profile = snapshot.profile.id
        withContext(Dispatchers.IO) { applyWatched(m, value, season, snapshot, profile) }
        reload()
    }
    /**
     * Writes playback progress on the application's persistence scope.
     */
    fun progress(m: Media, position: Long, duration: Long, ended: Boolean = false): Job {
        val p = _state.value.profile
        // Strictly increasing, so two updates in the same millisecond keep their order.
        val writeGeneration = progressSequence.updateAndGet { previous -> maxOf(previous + 1, System.currentTimeMillis()) }
        // Runs on the application's persistence scope so it outlives the ViewModel; an older
        // write never overwrites a newer stored playback state.
        return (getApplication() as KbeApp).persistenceScope.launch {
            // Read and write share one transaction, so another write cannot slip in between the
            // generation check and the store.
            repo.db.transaction {
                val current = repo.db.state(p.id, m.id) ?: PlaybackState(p.id, m.id)
                // Example: a late write with generation 1000 finds a stored updatedAt of 1001 and
                // leaves it untouched.
                if (current.updatedAt>writeGeneration) return@transaction
                // Negative positions are clamped to zero.
                val normalizedPosition = position.coerceAtLeast(0)
                // A zero or negative duration keeps the stored duration.
                val normalizedDuration = duration.takeIf { it>0 } ?: current.durationMs
                // continueHidden is reset, so media removed from the continue list shows up again
                // once it is played.
                repo.db.putState(
                    current.copy(
                        positionMs=normalizedPosition,
                        durationMs=normalizedDuration,
                        watched=ended || reachedResumeEnd(position,normalizedDuration),
                        updatedAt=writeGeneration,
                        continueHidden=false
                    )
                )
            }
        }
    }

    // Loads the details, then retries pending cloud work and reloads when the retry reports true.
    suspend fun detail(m: Media): Media { requireAccess(m); val result = repo.detail(m); if (withContext(Dispatchers.IO) { workspace.retryCloudPending() }) reload(); return result }

    /**
     * Returns accessible episodes of a series sorted by season, then by episode number.
     */
    suspend fun episodes(m: Media) = withContext(Dispatchers.IO) { repo.db.items(MediaKind.EPISODE, parent = m.id, limit = 20000).filter { canAccess(it, _state.value.profile, _state.value.unlocked, _state.value.hidden) }.sortedWith(compareBy({ it.season }, { it.episode })) }

    suspend fun transferRequest(media: Media, position: Long? = null, duration: Long? = null): TransferRequest = withContext(Dispatchers.IO) {
        // Transfers are refused for child profiles.
        val start = _state.value; require(!start.profile.child)
        val selected = if (media.kind == MediaKind.SERIES) {
            val parent = detail(media); val episodes = episodes(parent)
            // For a series the next episode by progress is sent, or else the first episode; with
            // no episodes a SourceFailure is raised.
            seriesProgress(episodes, _state.value.states, parent.episodeIndexCompleteAt > 0).next ?: episodes.firstOrNull() ?: throw SourceFailure("Aucun épisode disponible.")
        } else media
        // Only movies and episodes can be transferred; other kinds throw IllegalArgumentException.
        requireAccess(selected); require(selected.kind in listOf(MediaKind.MOVIE, MediaKind.EPISODE))
        // single throws unless exactly one active, non-demo source matches the media's source.
        val source = repo.db.sources().single { it.id == selected.sourceId && it.active && it.kind != SourceKind.DEMO }
        // For M3U sources the remote id is the part of the local id after the last colon.
        val remoteId = if (source.kind == SourceKind.M3U) selected.id.substringAfterLast(':') else selected.remoteId
        // Parent remote id is empty when the media has no parent or the parent row is missing.
        val parentRemoteId = selected.parentId?.takeIf(String::isNotBlank)?.let(repo.db::media)?.remoteId.orEmpty()
        val playback = repo.db.state(start.profile.id, selected.id)
        // Position falls back to the stored position unless the media is watched, then zero;
        // duration falls back to stored playback, then media.
        val request = TransferRequest(UUID.randomUUID().toString(), start.profile.id, TransferReference(
            sourceFingerprint(source), remoteId, selected.kind, parentRemoteId, selected.season, selected.episode,
        ), position ?: playback?.takeUnless(PlaybackState::watched)?.positionMs ?: 0, duration ?: playback?.durationMs ?: selected.durationMs)
        // The request is refused if the profile changed while it was being built.
        require(_state.value.profile.id == start.profile.id)
        // The request is serialised with Gson and parsed back, so the caller gets what
        // parseTransferRequest produces for that JSON.
        parseTransferRequest(Gson().toJson(request))
    }

    suspend fun prepareTransfer(request: TransferRequest) = withContext(Dispatchers.IO) {
        val start = _state.value
        // The request must name the current profile, and child profiles cannot receive transfers.
        require(!start.profile.child && start.profile.id == request.profileId)
        val reference = request.media
        // The source is matched by fingerprint; no match or several matches both raise
        // SourceFailure.
        val source = repo.db.sources().filter { it.active && it.kind != SourceKind.DEMO }.singleOrNull { sourceFingerprint(it) == reference.sourceId }
            ?: throw SourceFailure("Source indisponible sur la TV.")
        // Builds the local media id that the source uses for a remote id.
        fun id(remote: String, kind: MediaKind) = if (source.kind == SourceKind.M3U) "${source.id}:$remote" else stableId(source.id, "${kind.name}:$remote")
        // The local id is rebuilt the way the source stores ids and looked up directly.
        var target = repo.db.media(id(reference.remoteId, reference.kind))
        // A missing episode triggers a details load of its series, after which the lookup is tried
        // once more.
        if (target == null && reference.kind == MediaKind.EPISODE) {
            val parent = repo.db.media(id(reference.parentId, MediaKind.SERIES)) ?: throw SourceFailure("Série indisponible sur la TV.")
            requireAccess(parent); repo.detail(parent)
            target = repo.db.media(id(reference.remoteId, reference.kind))
        }
        val media = target ?: throw SourceFailure("Version indisponible sur la TV.")
        requireAccess(media)
        val app = getApplication<KbeApp>()
        // Media from the source the recording schedule is using is refused.
        require(app.recordingSchedule.activeSource != media.sourceId)
        // Durations must agree within 2 s unless either is unknown: 3,600,000 ms against 3,601,500
        // ms passes, against 3,603,000 ms fails.
        require(request.durationMs <= 0L || media.durationMs <= 0L || abs(request.durationMs - media.durationMs) <= 2_000L)
        // Downloads are paused before the last checks, so a failing check still leaves them
        // paused.
        app.videoDownloads.pauseForSource(); require(media.kind == reference.kind && media.url.isNotBlank()); require(_state.value.profile.id == request.profileId)
        media
    }

    /**
     * Lists the film's versions that are on active sources and accessible to the profile.
     */
    suspend fun filmVersions(media: Media): List<Media> = withContext(Dispatchers.IO) {
        val s = _state.value
        requireAccess(media)
        val activeSources = preferredActiveSources(repo.db.sources()).map(Source::id).toSet()
        repo.db.films.versionsFor(media, s.profile.id).filter { v ->
            v.sourceId in activeSources && canAccess(v, s.profile, s.unlocked, s.hidden)
        }
    }

    suspend fun filmCandidates(query: String): List<Media> = withContext(Dispatchers.IO) {
        val s = _state.value
        // Searches movies by title for the current profile, returning at most 20 rows.
        repo.db.catalogue.page(MediaKind.MOVIE, query, "", CatalogueFilters(), s.profile, s.unlocked, 20).items
    }

    suspend fun correctFilms(anchor: Media, mode: String, other: Media? = null) {
        val ownerId = _state.value.profile.id
        // Versions are collected before the IO block, each call checking access on its own.
        val anchorVersions = filmVersions(anchor)
        val otherVersions = other?.let { filmVersions(it) }.orEmpty()
        val items = (anchorVersions + otherVersions).distinctBy(Media::id)
        withContext(Dispatchers.IO) {
            val s = _state.value
            // The correction is refused if the profile changed meanwhile or more than 128 versions
            // are involved.
            require(s.profile.id == ownerId && items.size <= 128)
            items.forEach(::requireAccess)
            repo.db.films.correct(ownerId, items, mode)
        }
        reload()
    }

    /**
     * Lists the quality variants of a media item: movies use film versions, episodes load parent
     * details when needed.
     */
    suspend fun videoQualities(media: Media): List<Media> = withContext(Dispatchers.IO) {
        requireAccess(media)
        if (media.kind == MediaKind.MOVIE) return@withContext filmVersions(media)
        val s = _state.value
        if (media.kind == MediaKind.EPISODE) {
            val anchors = repo.db.media(media.parentId)
                ?.let { repo.db.videoQualityParents(it) }
                .orEmpty()
            // Parents that are accessible but have no stored episodes get their details loaded, so
            // their episodes can count as variants.
            anchors.forEach { anchor ->
                // Load details for accessible parents that have no episodes stored yet
                if (
                    canAccess(anchor, s.profile, s.unlocked, s.hidden) &&
                    repo.db.items(MediaKind.EPISODE, parent = anchor.id, limit = 1).isEmpty()
                ) {
                    repo.detail(anchor)
                }
            }
        }
        // After a profile switch during the detail loads, an empty list is returned.
        if (_state.value.profile.id != s.profile.id) return@withContext emptyList<Media>()
        repo.db.videoQualities(media).filter { canAccess(it, s.profile, s.unlocked, s.hidden) }
    }

    suspend fun playbackMarkers(media: Media): Media = withContext(Dispatchers.IO) {
        // Held across the check, the network lookup and the store, so one item is not fetched
        // twice at once.
        markerLock.withLock {
            requireAccess(media)
            // Inactive and non-Jellyfin sources have no markers, so the media is returned as
            // given.
            val source = repo.db.sources().firstOrNull { it.id == media.sourceId && it.active } ?: return@withContext media
            if (source.kind != SourceKind.JELLYFIN) return@withContext media
            var m = repo.db.media(media.id) ?: media
            // Markers checked within the last 24 hours are reused from the stored row.
            if (m.markersCheckedAt > 0 && System.currentTimeMillis() - m.markersCheckedAt < 24 * 60 * 60 * 1000L)
                return@withContext m
            m = try {
                repo.jellyfin.playbackMarkers(source, m).let {
                    m.copy(creditsStartMs = it.outroStart, introStartMs = it.introStart, introEndMs = it.introEnd, markersCheckedAt = System.currentTimeMillis())
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Backdate the check so the lookup is retried after about a minute
                m.copy(markersCheckedAt = System.currentTimeMillis() - (24 * 60 * 60 * 1000L - 60 * 1000L))
            }
            // The row is stored on success and on failure, so the backdated time throttles
            // retries.
            repo.db.putMedia(listOf(m))
            m
        }
    }

    /**
     * Builds the playing episode with markers and its next episode, refreshing the series from the
     * source when no next episode is stored.
     */
    suspend fun episodeContext(current: Media): EpisodeContext = withContext(Dispatchers.IO) {
        requireAccess(current)
        val source = repo.db.sources().firstOrNull { it.id == current.sourceId && it.active }
            ?: throw SourceFailure("Source désactivée ou supprimée.")
        val series = repo.db.media(current.parentId)
            ?: throw SourceFailure("Fiche de série indisponible. Ouvrez la série pour la réactualiser.")
        requireAccess(series)
        var episodes = repo.db.items(MediaKind.EPISODE, parent = series.id, limit = 10000)
        var nextEpisode = nextEpisodeAfter(current, episodes)
        // Only Xtream and Jellyfin sources are refreshed here before looking for the next episode
        // again.
        if (nextEpisode == null && source.kind in listOf(SourceKind.XTREAM, SourceKind.JELLYFIN)) {
            repo.detail(series)
            // Stops here if the caller was cancelled during the refresh.
            ensureActive()
            episodes = repo.db.items(MediaKind.EPISODE, parent = series.id, limit = 10000)
            nextEpisode = nextEpisodeAfter(current, episodes)
        }
        if (nextEpisode != null) requireAccess(nextEpisode)
        var currentWithMarkers = repo.db.media(current.id) ?: current
        if (source.kind == SourceKind.JELLYFIN) {
            // Called outside markerLock, so playbackMarkers can take the lock itself.
            currentWithMarkers = playbackMarkers(currentWithMarkers)
        }
        ensureActive()
        EpisodeContext(currentWithMarkers, nextEpisode)
    }

    /**
     * Returns stored programmes in [from, to]; with network set, Xtream channels are refreshed
     * first.
     */
    suspend fun programmes(m: Media, from: Long, to: Long, network: Boolean = false, archive: Boolean = false): List<Programme> = withContext(Dispatchers.IO) {
        requireAccess(m)
        if (network) {
            val source = repo.db.sources().firstOrNull { it.id == m.sourceId }
            if (source?.kind == SourceKind.XTREAM) {
                programmeRefresh.refresh(
                    key = "${m.id}:$archive",
                    source = source.id,
                    fetch = { fetchAndStoreProgrammes(source, m, archive, this) }
                )
            }
        }
        // Reads stored programmes even when the refresh did not run.
        repo.db.programmes(m, from, to, _state.value.profile.id)
    }

    /**
     * Throws IllegalArgumentException with the locked-content message when the current profile may
     * not see the media.
     */
    fun requireAccess(m: Media) { val s=_state.value; require(canAccess(m, s.profile, s.unlocked, s.hidden)) { "Contenu verrouillé pour ce profil." } }
    suspend fun playback(m: Media): Pair<String, Map<String, String>> = withContext(Dispatchers.IO) {
        // Downloads are paused before any check, including for requests that fail later.
        getApplication<KbeApp>().videoDownloads.pauseForSource()
        requireAccess(m); val source=repo.db.sources().firstOrNull{it.id==m.sourceId&&it.active}?: throw SourceFailure("Source désactivée ou supprimée.")
        // Episodes stored without a URL need their series details loaded; the series must be on
        // the same source.
        val target=if (m.kind==MediaKind.EPISODE && m.url.isBlank()) {
            val parent=repo.db.media(m.parentId)?.takeIf{it.kind==MediaKind.SERIES&&it.sourceId==m.sourceId}
                ?: throw SourceFailure("La série associée à cet épisode est indisponible.")
            requireAccess(parent)
            repo.detail(parent)
            repo.db.media(m.id)?.takeIf{it.url.isNotBlank()}
                ?: throw SourceFailure("Cet épisode n’est plus disponible dans la source.")
        } else m
        requireAccess(target)
        // For Jellyfin the source headers come first and the item's own headers override equal
        // keys.
        val headers = if (source.kind == SourceKind.JELLYFIN) repo.jellyfin.headers(source) + target.headers else target.headers
        val url = when {
            // The demo asset marker is resolved to the packaged raw video resource.
            target.url=="asset-demo" -> "android.resource://com.teltalia/${com.teltalia.R.raw.kbe_demo}"
            target.kind==MediaKind.EPISODE && source.kind==SourceKind.XTREAM ->
                repo.xtream.episodeUrl(source, target)
            target.kind==MediaKind.EPISODE && source.kind==SourceKind.JELLYFIN ->
                Network.url(source.config.url, "Videos/${target.remoteId}/stream", mapOf("static" to "true")).toString()
            else -> target.url
        }
        url to headers
    }

    /**
     * Builds a playable replay item for a finished programme and stores it.
     */
    suspend fun replay(m: Media, p: Programme): Media = withContext(Dispatchers.IO) {
        requireAccess(m)
        // Example: with catchupDays 3 the programme must have ended and have started less than
        // 259,200,000 ms ago.
        require(m.catchupDays>0&&p.end<=System.currentTimeMillis()&&p.start>System.currentTimeMillis()-m.catchupDays*86_400_000L) { "Ce programme n’est pas disponible en replay." }
        val s=repo.db.sources().first{it.id==m.sourceId}
        require(canReplayProgramme(m,p,System.currentTimeMillis(),s.kind==SourceKind.XTREAM)) { "Aucune archive confirmée pour ce programme." }
        // Xtream sources build the replay URL themselves; other sources fill the channel's
        // template.
        val url=if(s.kind==SourceKind.XTREAM) repo.xtream.replay(s,m,p) else {
            require(m.catchupTemplate.isNotBlank()){"Le fournisseur n’a fourni aucun modèle de replay."}
            // Placeholders are filled with epoch seconds; any placeholder left over is unsupported
            m.catchupTemplate.replace("{utc}",(p.start/1000).toString())
                .replace("{utcend}",(p.end/1000).toString())
                .replace("{duration}",((p.end-p.start)/1000).toString())
                .replace("{start}",(p.start/1000).toString())
                .also{require('{' !in it){"Modèle de replay non pris en charge."}}
        }
        // The id is derived from the programme id, so replaying the same programme reuses one
        // stored row.
        m.copy(id=stableId(m.sourceId,"replay:${p.id}"),kind=MediaKind.MOVIE,title=p.title,url=url,description=p.description,durationMs=p.end-p.start).also{repo.db.putMedia(listOf(it))}
    }

    fun playerPreferences(
        profile: String,
        audio: String? = null,
        subs: String? = null,
        speed: Float? = null,
        scale: Float? = null,
    ) = task {
        // Saves playback preferences for the given profile.
        store.playerPreferences(profile, audio, subs, speed, scale)
    }

    fun settings(s: Settings) = task {
        store.save(s)
        // The background refresh follows the saved sync interval.
        RefreshWorker.schedule(getApplication<Application>(), s.syncHours)
    }

    /**
     * Runs the profile switch steps with the given PIN as a task.
     */
    fun switchProfile(p: Profile, pin: String = "") =
        task { switchProfileSteps(p, pin) }

    /**
     * Create a local profile row, then reload so every observer sees it.
     */
    fun profile(
        name: String,
        child: Boolean,
        pin: String,
        avatar: String? = null,
        themeId: String? = null,
    ) = task {
        // A child profile may never create another profile.
        require(!_state.value.profile.child)
        // A child profile can only be added once the Main profile is PIN-protected.
        if (child) {
            // first throws if no profile with id main exists.
            val mainPin = _state.value.profiles.first { it.id == "main" }.pinHash
            if (mainPin.isEmpty()) {
                message("Protégez d’abord le profil Principal avec un PIN.")
                return@task
            }
        }
        // The PIN is hashed off the main thread.
        val pinPair = if (pin.isNotEmpty())
            // Gives a hash and salt pair; an empty PIN stores empty strings for both.
            withContext(Dispatchers.Default) { verifyPinPair(pin) }
        else "" to ""
        // The row is written on IO, then the reload publishes it.
        withContext(Dispatchers.IO) { profile(name, child, pinPair, avatar, themeId) }
        reload()
    }

    /** Name and theme are changed together in one profile update. */
    suspend fun editProfile(profile: Profile, name: String, themeId: String) {
        // Names are trimmed before the check, so a name of only spaces is rejected.
        val trimmed = name.trim()
        // Names longer than 40 characters or an invalid theme throw IllegalArgumentException.
        require(trimmed.isNotEmpty() && trimmed.length <= 40 && validProfileTheme(themeId))
        updateProfile(profile.id) { it.copy(name = trimmed, themeId = themeId) }
    }

    /** Applies [transform] to the stored profile [id] inside one database
     * transaction, serialised by [profileWrites], and publishes the result.
     * A child profile may only edit its own row. */
    internal suspend fun updateProfile(id: String, transform: (Profile) -> Profile) {
        profileWrites.withLock {
            require(!_state.value.profile.child || _state.value.profile.id == id)
            val updated = withContext(Dispatchers.IO) {
                repo.db.transaction {
                    val fresh = repo.db.profiles().firstOrNull { it.id == id }
                        ?: throw SourceFailure("Ce profil n’est plus disponible.")
                    transform(fresh).also { repo.db.updateProfile(it) }
                }
            }
            withContext(Dispatchers.Main.immediate) {
                // Bumped before publishing, so a reload snapshot taken before this write keeps
                // these profile rows.
                profileEpoch.incrementAndGet()
                _state.update { s ->
                    s.copy(
                        profiles = s.profiles.map { if (it.id == id) updated else it },
                        profile = if (s.profile.id == id) updated else s.profile,
                    )
                }
            }
        }
    }

    /**
     * Imports the chosen image on IO through AvatarStore.
     */
    suspend fun readAvatar(uri: Uri) = withContext(Dispatchers.IO) { AvatarStore.import(getApplication(), uri) }

    /**
     * Sets a PIN for the current non-child profile; changing an existing PIN needs an unlocked
     * session.
     */
    fun setPin(pin: String) = task {
        val p = state.value.profile
        if (p.child) return@task
        if (p.pinHash.isNotEmpty() && !state.value.unlocked) return@task message("Déverrouillez la session avant de modifier le PIN.")
        val (h, s) = withContext(Dispatchers.Default) { verifyPinPair(pin) }
        // Hash and salt are stored together in one profile update.
        updateProfile(p.id) { it.copy(pinHash = h, pinSalt = s) }
        // After a PIN change the session is locked and the live selection reset to French
        // channels, so locked channels leave the screen.
        _state.update { it.copy(unlocked = false, liveChannels = emptyList(), liveSelection = "builtin:french-channels") }
        reload()
    }
    fun unlock(pin: String) = task {
        val p = state.value.profile
        // Verification runs off the main thread; a child profile is refused even with a correct
        // PIN.
        val ok = withContext(Dispatchers.Default) { verifyPin(pin, p) }
        if (p.child || !ok) return@task message("Code PIN incorrect ou profil enfant verrouillé.")
        _state.update { it.copy(unlocked = true) }
        reload()
    }

    fun lock() = task {
        // Locking clears the live list at once so locked channels vanish before the reload
        // finishes.
        _state.update { it.copy(unlocked = false, liveChannels = emptyList(), liveSelection = "builtin:french-channels") }
        reload()
    }
    // Toggles the category: a hidden one becomes visible again, a visible one gets hidden.
    fun hide(kind: MediaKind, category: String) = setCategoriesVisible(kind, listOf(category), categoryHidden(_state.value.hidden, kind, category))

    fun setCategoriesVisible(kind: MediaKind, categories: List<String>, visible: Boolean) = task {
        // The profile id is read at the start, so the write targets the profile shown when the
        // call was made.
        val profileId = state.value.profile.id; val keys = categories.map { categoryKey(kind, it) }.toSet()
        // The hidden set changes optimistically; for example, visible=true removes these keys at
        // once.
        _state.update { it.copy(hidden = if (visible) it.hidden - keys else it.hidden + keys) }
        withContext(Dispatchers.IO) { HideCategoriesTransaction(this@AppViewModel, categories, profileId, kind, visible)() }
        reload()
    }

    /**
     * Creates a group on IO, optionally with a first media item, then reloads.
     */
    fun group(name: String, media: Media? = null) = task { withContext(Dispatchers.IO) { createGroup(name, media) }; reload() }

    /**
     * Toggles the media's membership in the group, then reloads.
     */
    fun groupMember(g: PersonalGroup, m: Media) = task { withContext(Dispatchers.IO) { toggleGroupMember(g, m) }; reload() }

    fun moveGroup(g: PersonalGroup, m: Media, delta: Int) = task {
        // Moves the media by delta positions within the group.
        withContext(Dispatchers.IO) { moveGroupItem(g, m, delta) }
        reload()
    }

    /**
     * Deletes the group on IO, then reloads.
     */
    fun deleteGroup(g: PersonalGroup) =
        task { withContext(Dispatchers.IO) { GroupDeleter(this@AppViewModel, g)(this) }; reload() }

    // Child profiles may not export a backup.
    suspend fun export(): String = withContext(Dispatchers.IO) {
        // Exports the current settings together with the database contents through LocalTransfer.
        require(!_state.value.profile.child); LocalTransfer(repo.db).export(_state.value.settings)
    }

    // Restores the settings only; sources have to be configured again.
    fun import(json: String) = task("Restauration locale") {
        // Child profiles cannot restore a backup.
        require(!_state.value.profile.child)
        val imported = withContext(Dispatchers.IO) { importSettings(json) }
        // The imported settings are saved before reloading, so the reload reads them.
        store.save(imported); reload(); message("Sauvegarde restaurée. Les sources doivent être configurées séparément.")
    }

    /**
     * Clears the guide cache on IO and reports it; no reload follows.
     */
    fun clearEpg() = task { withContext(Dispatchers.IO) { EpgClearer(this@AppViewModel)(this) }; message("Cache du guide nettoyé.") }
}
