/*
 * Holds the app's whole screen state as one immutable value. It covers sources and their import
 * progress, catalogue browsing and paging, live and replay channels, the watchlist, profiles,
 * playback states, series follows, notifications, update status and settings. As a Kotlin data
 * class, any change means building a new instance with the generated copy, and equality compares
 * every field structurally. Every property has a default, so the no-argument constructor yields a
 * complete starting state.
 */
package com.teltalia.ui

import com.teltalia.data.Settings
import com.teltalia.data.SourceImportState
import com.teltalia.domain.AppUpdateStatus
import com.teltalia.domain.CatalogueFacets
import com.teltalia.domain.CatalogueFilters
import com.teltalia.domain.ContinueEntry
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.MetadataCoverage
import com.teltalia.domain.PersonalGroup
import com.teltalia.domain.PlaybackState
import com.teltalia.domain.Profile
import com.teltalia.domain.SeasonNotification
import com.teltalia.domain.SeriesFollow
import com.teltalia.domain.SeriesSummary
import com.teltalia.domain.Source
import com.teltalia.domain.Suggestion

/**
 * In the default state catalogueToken is 0 and catalogueLoadedToken is -1, so comparing them
 * reports unequal until one is updated to match the other. limit starts at 60, and profile starts
 * as Profile("main", "Principal"). ready, indexing, unlocked and every loading flag start false.
 * The generated equals compares each list, map and set element by element, so its cost grows with
 * the size of media, watchlist and the other collections.
 */
data class UiState(
    val ready: Boolean = false,
    val featured: Media? = null,
    val replayAvailable: Boolean = false,
    val guideRevision: Long = 0L,
    val replayChannels: List<Media> = emptyList(),
    val busy: String = "",
    val message: String = "",
    val sources: List<Source> = emptyList(),
    val sourceImports: Map<String, SourceImportState> = emptyMap(),
    val missingCatalogues: Set<String> = emptySet(),
    val media: List<Media> = emptyList(),
    val watchlistIds: Set<String> = emptySet(),
    val watchlist: List<Media> = emptyList(),
    val seriesProgress: Map<String, SeriesSummary> = emptyMap(),
    val frenchChannels: List<Media> = emptyList(),
    val frenchLoading: Boolean = false,
    val liveQueue: List<Media> = emptyList(),
    val liveChannels: List<Media> = emptyList(),
    val liveSelection: String = "builtin:french-channels",
    val categories: List<String> = emptyList(),
    val categoriesByKind: Map<MediaKind, List<String>> = emptyMap(),
    val continuing: List<ContinueEntry> = emptyList(),
    val suggestions: List<Suggestion> = emptyList(),
    val metadata: MetadataCoverage = MetadataCoverage(),
    val indexing: Boolean = false,
    val profiles: List<Profile> = emptyList(),
    val profile: Profile = Profile("main", "Principal"),
    val states: Map<String, PlaybackState> = emptyMap(),
    val follows: Map<String, SeriesFollow> = emptyMap(),
    val followedSeries: List<Media> = emptyList(),
    val followedLoading: Boolean = false,
    val notifications: List<SeasonNotification> = emptyList(),
    val appUpdate: AppUpdateStatus = AppUpdateStatus(),
    val updateUnread: Boolean = false,
    val hidden: Set<String> = emptySet(),
    val groups: List<PersonalGroup> = emptyList(),
    val settings: Settings = Settings(),
    val unlocked: Boolean = false,
    val query: String = "",
    val filter: MediaKind? = null,
    val category: String = "",
    val limit: Int = 60,
    val catalogueBrowsing: Boolean = false,
    val catalogueToken: Long = 0L,
    val catalogueLoadedToken: Long = -1L,
    val catalogueHasMore: Boolean = false,
    val catalogueLoading: Boolean = false,
    val catalogueError: String = "",
    val catalogueFilters: CatalogueFilters = CatalogueFilters(),
    val catalogueFacets: CatalogueFacets = CatalogueFacets(),
    val catalogueTotal: Int = 0,
    val catalogueScrollIndex: Int = 0,
    val catalogueScrollOffset: Int = 0,
    val catalogueFacetsLoading: Boolean = false
)
