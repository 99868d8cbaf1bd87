package com.teltalia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.teltalia.data.SettingsStore
import com.teltalia.domain.MediaKind
import com.teltalia.domain.SourceKind
import com.teltalia.domain.canAccess
import com.teltalia.domain.chooseHomeFeature
import com.teltalia.domain.continueEntries
import com.teltalia.domain.preferredActiveSources
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Holds the screen state. Until initialized is true, reload() takes the lock and returns without
 * touching the database.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Volatile so a reload on another thread sees the flag as soon as it is set.
     */
    @Volatile
    private var initialized = false

    private val store = SettingsStore(application)

    /**
     * Written by reload only on the main thread, by copying the value current at publish time.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Runs one reload at a time, so the plain featuredByScope map and the featured-id store writes
     * are never raced by a second reload.
     */
    private val reloadMutex = Mutex()

    // Epochs read at the start of a reload snapshot and handed on when the new state is published.
    private val profileEpoch = AtomicLong()
    /**
     * This epoch guards the progress map, not a separate favourites list.
     */
    private val favoriteEpoch = AtomicLong()
    /**
     * This epoch guards both follows and followedSeries, so they stay or change together.
     */
    private val followEpoch = AtomicLong()

    // Raised during reload to at least the newest playback update time.
    private val progressSequence = AtomicLong()

    // Featured media id per profile, visible sources, hidden set and unlock state.
    private val featuredByScope = mutableMapOf<String, String>()

    // Rebuilds the UI state from the database off the main thread, then publishes it on the main thread.
    suspend fun reload() = reloadMutex.withLock{if(initialized)withContext(Dispatchers.IO){val snapshotCoroutine=currentCoroutineContext();val favoriteVersion=favoriteEpoch.get();val followVersion=followEpoch.get();val profileVersion=profileEpoch.get();val old=_state.value;val profiles=repo.db.profiles();val profile=profiles.firstOrNull{it.id==old.settings.profile}?:profiles.firstOrNull()?:old.profile;val hidden=repo.db.hidden(profile.id);val sources=repo.db.sources();val syncingIds=sources.filter{it.active&&it.kind!=SourceKind.DEMO&&!repo.db.hasSourceCatalogue(it.id)}.map{it.id}.toSet();val visible=preferredActiveSources(sources).map{it.id}.toSet();val unlocked=old.unlocked&&old.profile.id==profile.id&&!profile.child;val replayReady=repo.replayAvailability.confirmedChannels(profile,unlocked,hidden);val replayAvailable=replayReady.isNotEmpty();val scope=listOf(profile.id,visible.sorted().joinToString(),hidden.sorted().joinToString(),unlocked.toString()).joinToString("|");val cachedFeature=featuredByScope[scope]?.let{repo.db.media(it)?.takeIf{f->f.sourceId in visible&&f.canAccess(profile,unlocked,hidden)}};val previousFeature=store.lastFeatured(profile.id);val feature=cachedFeature?:chooseHomeFeature(listOf(MediaKind.MOVIE,MediaKind.SERIES).flatMap{repo.db.items(it,limit=30,newest=true)}.filter{m->m.sourceId in visible&&m.canAccess(profile,unlocked,hidden)},previousFeature);feature?.let{featuredByScope[scope]=it.id};if(feature!=null&&feature.id!=previousFeature)store.rememberFeatured(profile.id,feature.id);val followedKeys=repo.db.follows(profile.id);val followedSeries=if(profile.id==old.profile.id)old.followedSeries else emptyList();val watchlistIds=repo.db.personal.ids(profile.id);val watchlist=watchlistIds.mapNotNull{repo.db.media(it)}.filter{it.sourceId in visible&&it.canAccess(profile,unlocked,hidden)}.distinctBy{if(it.kind==MediaKind.MOVIE)repo.db.films.knownKey(it,profile.id)else it.id};val states=repo.db.states(profile.id);progressSequence.updateAndGet{maxOf(it,states.values.maxOfOrNull{s->s.updatedAt}?:0L)};val cataloguePage=if(old.catalogueBrowsing)repo.db.catalogue.page(old.filter,old.query,old.category,old.catalogueFilters,profile,unlocked,old.limit+1){snapshotCoroutine.ensureActive()} else null;val browse=cataloguePage?.items?:if(!old.catalogueBrowsing&&old.filter==null&&old.query.isEmpty()&&old.category.isEmpty())listOf(MediaKind.MOVIE,MediaKind.SERIES,MediaKind.LIVE).flatMap{repo.db.items(it,limit=(old.limit/3).coerceAtLeast(1),newest=old.settings.newest)} else repo.db.items(old.filter,old.query,old.category,limit=old.limit+if(old.catalogueBrowsing)1 else 0,newest=old.settings.newest);val local=if(!old.catalogueBrowsing&&old.query.isEmpty()&&old.category.isEmpty())states.values.filter{it.favorite||it.positionMs>0}.sortedByDescending{it.updatedAt}.take(40).mapNotNull{repo.db.media(it.mediaId)}.filter{(old.filter==null||it.kind==old.filter)&&it.sourceId in visible} else emptyList();val items=(browse.take(old.limit)+local).distinctBy{it.id}.filter{it.sourceId in visible&&it.canAccess(profile,unlocked,hidden)}.distinctBy{if(!old.catalogueBrowsing&&it.kind==MediaKind.MOVIE)repo.db.films.knownKey(it,profile.id)else it.id};val resume=repo.db.resumeMedia(profile.id).filter{it.sourceId in visible};val parentIds=resume.map{it.parentId}.filter{it.isNotEmpty()}.distinct().take(20);val withParents=resume+parentIds.mapNotNull{repo.db.media(it)};val continuing=continueEntries(withParents.filter{m->m.sourceId in visible&&m.canAccess(profile,unlocked,hidden)},states);val typedCategories=listOf(MediaKind.LIVE,MediaKind.MOVIE,MediaKind.SERIES).associateWith{repo.db.categories(it)};val french=(if(old.filter==MediaKind.LIVE)repo.db.frenchChannels() else old.frenchChannels).filter{it.sourceId in visible&&it.canAccess(profile,unlocked,hidden)};val categories=repo.db.categories();val coverage=repo.db.metadataCoverage();val indexing=repo.db.hasPendingIndex();val groups=repo.db.groups(profile.id);val liveStoredItems=if(old.filter==MediaKind.LIVE)(if(old.liveSelection=="builtin:french-channels")french else repo.db.liveSelection(old.liveSelection,profile.id,groups,old.limit)).filter{it.sourceId in visible&&it.canAccess(profile,unlocked,hidden)} else old.liveChannels.filter{it.sourceId in visible&&it.canAccess(profile,unlocked,hidden)};val snapshotSeries=(items+watchlist).filter{it.kind==MediaKind.SERIES}.distinctBy{it.id};val summaries=snapshotSeries.associate{it.id to repo.db.seriesSummary(it,profile,unlocked)};withContext(Dispatchers.Main.immediate)
{
// Read on the main thread after the IO work, so edits published while the snapshot was built are
// seen here.
val current=_state.value
// If the epoch moved since the snapshot began, profiles changed meanwhile; keep the current value
// rather than the stale snapshot.
val latestProfiles=current.profiles.takeIf{profileEpoch.get()!=profileVersion}?:profiles
// A moved favoriteEpoch means progress was edited during the reload, so the snapshot's states
// would undo that edit.
val latestProgress=current.progress.takeIf{favoriteEpoch.get()!=favoriteVersion}?:states
// Same rule for follows; the pair with the next line must use the same epoch check.
val latestFollows=current.follows.takeIf{followEpoch.get()!=followVersion}?:followedKeys
val latestFollowedSeries=current.followedSeries.takeIf{followEpoch.get()!=followVersion}?:followedSeries
// Copies from current, not the snapshot's old state, so fields not listed here (filter, query,
// limit, settings) keep any change made during the reload. update ignores its argument; the whole
// state is replaced.
val state=current.copy(profiles=latestProfiles,profile=profile,progress=latestProgress,seriesSummaries=summaries,follows=latestFollows,followedSeries=latestFollowedSeries,cataloguePage=cataloguePage,browseItems=browse,liveChannels=liveStoredItems,featured=feature,replayAvailable=replayAvailable,replayChannels=replayReady,activeSources=sources,syncingSourceIds=syncingIds,items=items,watchlistIds=watchlistIds,watchlistItems=watchlist,frenchChannels=french,categories=categories,typedCategories=typedCategories,continueEntries=continuing,metadataCoverage=coverage,metadataIndexing=indexing,hidden=hidden,groups=groups,unlocked=unlocked,visibleSourceIds=visible);_state.update{state}
}}}
}
