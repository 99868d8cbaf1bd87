package com.teltalia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.teltalia.KbeApp
import com.teltalia.data.Network
import com.teltalia.data.ProgrammeRefresh
import com.teltalia.data.canReplayProgramme
import com.teltalia.domain.EpisodeContext
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Programme
import com.teltalia.domain.Source
import com.teltalia.domain.SourceFailure
import com.teltalia.domain.SourceKind
import com.teltalia.domain.canAccess
import com.teltalia.domain.nextEpisodeAfter
import com.teltalia.domain.stableId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppViewModel(app: Application) : AndroidViewModel(app) {
    data class UiState(
        val profile: Profile = Profile(0, "L’Essentiel", false, 0L),
        val profiles: List<Profile> = emptyList(),
        val categories: List<Category> = emptyList(),
        val sources: List<Source> = emptyList(),
        val hidden: Set<String> = emptySet(),
        val activeSourceId: Long = 0L,
        val sourceSwitching: Boolean = false,
        val unlocked: Long = 0L,
        val query: String = "",
        val error: String? = null,
    )

    val repo = (app as KbeApp).repository
    private val _state = MutableStateFlow(UiState())
    private val programmeRefresh = ProgrammeRefresh()
    val state = _state.asStateFlow()

    fun favorite(m: Media) = viewModelScope.launch { repo.favorite(m, !m.favorite) }

    suspend fun episodeContext(current: Media): EpisodeContext = withContext(Dispatchers.IO) {
        requireAccess(current)
        val source = repo.db.sources().firstOrNull { it.id == current.sourceId && it.active }
            ?: throw SourceFailure("Source désactivée ou supprimée.")
        val series = repo.db.media(current.parentId)
            ?: throw SourceFailure("Fiche de série indisponible. Ouvrez la série pour la réactualiser.")
        requireAccess(series)
        var episodes = repo.db.items(MediaKind.EPISODE, parentId = series.id, limit = 10000)
        var nextEpisode = nextEpisodeAfter(current, episodes)
        // Only Xtream and Jellyfin sources are re-fetched when the stored episode list has no
        // successor; other kinds keep the null result.
        if (nextEpisode == null && source.kind in listOf(SourceKind.XTREAM, SourceKind.JELLYFIN)) {
            repo.detail(series)
            // Stops after the network detail call if the caller was cancelled, before the episode
            // list is read again.
            ensureActive()
            episodes = repo.db.items(MediaKind.EPISODE, parentId = series.id, limit = 10000)
            nextEpisode = nextEpisodeAfter(current, episodes)
        }
        if (nextEpisode != null) requireAccess(nextEpisode)
        // Re-reads the current episode because the detail call may have updated it; falls back to
        // the passed media if it is no longer stored.
        var currentWithMarkers = repo.db.media(current.id) ?: current
        if (source.kind == SourceKind.JELLYFIN) {
            currentWithMarkers = playbackMarkers(currentWithMarkers)
        }
        ensureActive()
        EpisodeContext(currentWithMarkers, nextEpisode)
    }

    suspend fun programmes(m: Media, from: Long, to: Long, network: Boolean = false, archive: Boolean = false): List<Programme> = withContext(Dispatchers.IO) {
        requireAccess(m)
        if (network) {
            val source = repo.db.sources().firstOrNull { it.id == m.sourceId }
            if (source?.kind == SourceKind.XTREAM) {
                programmeRefresh.refresh(
                    key = "${m.id}:$archive",
                    sourceActiveId = source.id,
                    refreshOutcome = programmeRefreshAction(source, m, archive, coroutineContext)
                )
            }
        }
        // Stored programmes are returned even when no refresh ran or the source is not Xtream.
        repo.db.programmes(m, from, to, _state.value.profile.id)
    }

    fun requireAccess(m: Media) { val s=_state.value; require(m.canAccess(s.profile, s.unlocked, s.hidden)) { "Contenu verrouillé pour ce profil." } }
    suspend fun playback(m: Media): Pair<String, Map<String, String>> = withContext(Dispatchers.IO) {
        getApplication<KbeApp>().videoDownloads.pauseForSource()
        requireAccess(m); val source=repo.db.sources().firstOrNull{it.id==m.sourceId&&it.active}?: throw SourceFailure("Source désactivée ou supprimée.")
        // An episode without a URL is resolved by refreshing its parent series, which must belong
        // to the same source.
        val target=if (m.kind==MediaKind.EPISODE && m.url.isBlank()) {
            val parent=repo.db.media(m.parentId)?.takeIf{it.kind==MediaKind.SERIES&&it.sourceId==m.sourceId}
                ?: throw SourceFailure("La série associée à cet épisode est indisponible.")
            requireAccess(parent)
            repo.detail(parent)
            repo.db.media(m.id)?.takeIf{it.url.isNotBlank()}
                ?: throw SourceFailure("Cet épisode n’est plus disponible dans la source.")
        } else m
        // Checked again because the target may be a freshly reloaded record.
        requireAccess(target)
        // With Map plus, the media's own headers win over Jellyfin headers on duplicate keys.
        val headers = if (source.kind == SourceKind.JELLYFIN) repo.jellyfin.headers(source) + target.headers else target.headers
        val url = when {
            target.url=="asset-demo" -> "android.resource://com.teltalia/${com.teltalia.R.raw.kbe_demo}"
            target.kind==MediaKind.EPISODE && source.kind==SourceKind.XTREAM ->
                repo.xtream.episodeUrl(source, target)
            target.kind==MediaKind.EPISODE && source.kind==SourceKind.JELLYFIN ->
                Network.url(source.config.url, "Videos/${target.remoteId}/stream", mapOf("static" to "true")).toString()
            else -> target.url
        }
        url to headers
    }

    suspend fun replay(m: Media, p: Programme): Media = withContext(Dispatchers.IO) {
        requireAccess(m)
        // A programme is replayable only once it has ended and if it started within the catch-up
        // window. For example, catchupDays = 2 accepts starts after now minus 172,800,000 ms.
        require(m.catchupDays>0&&p.end<=System.currentTimeMillis()&&p.start>System.currentTimeMillis()-m.catchupDays*86_400_000L) { "Ce programme n’est pas disponible en replay." }
        // Throws if the channel's source no longer exists.
        val s=repo.db.sources().first{it.id==m.sourceId}
        require(canReplayProgramme(m,p,System.currentTimeMillis(),s.kind==SourceKind.XTREAM)) { "Aucune archive confirmée pour ce programme." }
        val url=if(s.kind==SourceKind.XTREAM) repo.xtream.replay(s,m,p) else {
            require(m.catchupTemplate.isNotBlank()){"Le fournisseur n’a fourni aucun modèle de replay."}
            // Placeholders are filled with epoch seconds; any placeholder left over is unsupported
            m.catchupTemplate.replace("{utc}",(p.start/1000).toString())
                .replace("{utcend}",(p.end/1000).toString())
                .replace("{duration}",((p.end-p.start)/1000).toString())
                .also{require('{' !in it){"Modèle de replay non pris en charge."}}
        }
        // The id is derived from source and programme, so replaying the same programme twice
        // stores the same entry.
        m.copy(id=stableId(m.sourceId,"replay:${p.id}"),kind=MediaKind.MOVIE,title=p.title,url=url,plot=p.description,durationMs=p.end-p.start).also{repo.db.putMedia(listOf(it))}
    }

}
