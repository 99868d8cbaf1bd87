package com.teltalia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.teltalia.data.Repository
import com.teltalia.domain.CatalogueFilters
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Source
import com.teltalia.domain.SourceKind
import com.teltalia.domain.canAccess
import com.teltalia.domain.preferredActiveSources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class AppViewModel(app: Application) : AndroidViewModel(app) {

    val repo = Repository(app)
    private val _state = MutableStateFlow(UiState(addonBase = BuildConfig.ADDON_URL))
    private val markerLock = Mutex()
    suspend fun filmVersions(media: Media): List<Media> = withContext(Dispatchers.IO) {
        val s = _state.value
        requireAccess(media)
        // Only versions from the preferred active sources are offered.
        val activeSources = preferredActiveSources(repo.db.sources()).map(Source::id).toSet()
        repo.db.films.versionsFor(media, s.profile.id).filter { v ->
            v.sourceId in activeSources && canAccess(v, s.profile, s.unlocked, s.hidden)
        }
    }

    suspend fun filmCandidates(query: String): List<Media> = withContext(Dispatchers.IO) {
        val s = _state.value
        repo.db.catalogue.page(MediaKind.MOVIE, query, "", CatalogueFilters(), s.profile, s.unlocked, 20).items
    }

    suspend fun correctFilms(anchor: Media, mode: String, other: Media? = null) {
        val ownerId = _state.value.profile.id
        val anchorVersions = filmVersions(anchor)
        val otherVersions = other?.let { filmVersions(it) }.orEmpty()
        // Both films can share versions, so duplicates by id are dropped.
        val items = (anchorVersions + otherVersions).distinctBy(Media::id)
        withContext(Dispatchers.IO) {
            val s = _state.value
            // The profile may have changed while versions were collected, so a mismatch or more
            // than 128 items throws before anything is written.
            require(s.profile.id == ownerId && items.size <= 128)
            items.forEach(::requireAccess)
            repo.db.films.correct(ownerId, items, mode)
        }
        reload()
    }

    suspend fun videoQualities(media: Media): List<Media> = withContext(Dispatchers.IO) {
        requireAccess(media)
        if (media.kind == MediaKind.MOVIE) return@withContext filmVersions(media)
        val s = _state.value
        if (media.kind == MediaKind.EPISODE) {
            val anchors = repo.db.media(media.parentId)
                ?.let { repo.db.videoQualityParents(it) }
                .orEmpty()
            anchors.forEach { anchor ->
                // Load details for accessible parents that have no episodes stored yet
                if (
                    canAccess(anchor, s.profile, s.unlocked, s.hidden) &&
                    repo.db.items(MediaKind.EPISODE, parentId = anchor.id, limit = 1).isEmpty()
                ) {
                    repo.detail(anchor)
                }
            }
        }
        // If the profile changed while parents were being loaded, return nothing rather than
        // results filtered for the previous profile.
        if (_state.value.profile.id != s.profile.id) return@withContext emptyList<Media>()
        repo.db.videoQualities(media).filter { canAccess(it, s.profile, s.unlocked, s.hidden) }
    }

    suspend fun playbackMarkers(media: Media): Media = withContext(Dispatchers.IO) {
        // The lock serialises marker lookups, and the stored row is re-read inside it, so a later
        // caller sees an earlier caller's result instead of fetching again.
        markerLock.withLock {
            requireAccess(media)
            val source = repo.db.sources().firstOrNull { it.id == media.sourceId && it.active } ?: return@withContext media
            if (source.kind != SourceKind.JELLYFIN) return@withContext media
            var m = repo.db.media(media.id) ?: media
            // Zero means never checked, and otherwise stored markers are reused for 24 hours
            // (86,400,000 ms).
            if (m.markersCheckedAt > 0 && System.currentTimeMillis() - m.markersCheckedAt < 24 * 60 * 60 * 1000L)
                return@withContext m
            m = try {
                repo.jellyfin.playbackMarkers(source, m).let {
                    m.copy(outroStart = it.outroStart, introStart = it.introStart, introEnd = it.introEnd, markersCheckedAt = System.currentTimeMillis())
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Backdate the check so the lookup is retried after about a minute
                m.copy(markersCheckedAt = System.currentTimeMillis() - (24 * 60 * 60 * 1000L - 60 * 1000L))
            }
            repo.db.putMedia(listOf(m))
            m
        }
    }

}
