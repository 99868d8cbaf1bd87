package com.teltalia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.gson.Gson
import com.teltalia.KbeApp
import com.teltalia.data.Repository
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.PlaybackState
import com.teltalia.domain.Source
import com.teltalia.domain.SourceFailure
import com.teltalia.domain.SourceKind
import com.teltalia.domain.canAccess
import com.teltalia.domain.seriesProgress
import com.teltalia.domain.stableId
import com.teltalia.remote.TransferReference
import com.teltalia.remote.TransferRequest
import com.teltalia.remote.parseTransferRequest
import com.teltalia.sync.sourceFingerprint
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds UI state and resolves media on both ends of a playback transfer between devices.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = Repository(getApplication<KbeApp>().db)
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // Loads the details, then retries pending cloud work and reloads when the retry reports true.
    suspend fun detail(m: Media): Media { requireAccess(m); val result = repo.detail(m); if (withContext(Dispatchers.IO) { workspace.retryCloudPending() }) reload(); return result }

    suspend fun episodes(m: Media) = withContext(Dispatchers.IO) { repo.db.items(MediaKind.EPISODE, parentId = m.id, limit = 20000).filter { canAccess(it, _state.value.profile, _state.value.unlocked, _state.value.hidden) }.sortedWith(compareBy({ it.season }, { it.episode })) }

    suspend fun transferRequest(media: Media, position: Long? = null, duration: Long? = null): TransferRequest = withContext(Dispatchers.IO) {
        val start = _state.value; require(!start.profile.child)
        val selected = if (media.kind == MediaKind.SERIES) {
            val parent = detail(media); val episodes = episodes(parent)
            // Picks the next episode from progress, else the first one.
            seriesProgress(episodes, _state.value.states, parent.episodeIndexCompleteAt > 0).next ?: episodes.firstOrNull() ?: throw SourceFailure("Aucun épisode disponible.")
        } else media
        requireAccess(selected); require(selected.kind in listOf(MediaKind.MOVIE, MediaKind.EPISODE))
        val source = repo.db.sources().single { it.id == selected.sourceId && it.active && it.kind != SourceKind.DEMO }
        // For M3U, the local id is "sourceId:remote", so "7:abc" gives "abc", matching the id
        // builder in prepareTransfer.
        val remoteId = if (source.kind == SourceKind.M3U) selected.id.substringAfterLast(':') else selected.remoteId
        val parentRemoteId = selected.parentId?.takeIf(String::isNotBlank)?.let(repo.db::media)?.remoteId.orEmpty()
        val playback = repo.db.state(start.profile.id, selected.id)
        val request = TransferRequest(UUID.randomUUID().toString(), start.profile.id, TransferReference(
            source.sourceFingerprint(), remoteId, selected.kind, parentRemoteId, selected.season, selected.episode,
        ), position ?: playback?.takeUnless(PlaybackState::watched)?.positionMs ?: 0, duration ?: playback?.durationMs ?: selected.durationMs)
        // The profile may switch during the suspending work above, so a request built for the old
        // profile is rejected.
        require(_state.value.profile.id == start.profile.id)
        // Serializing and reparsing runs the request through the same parser as a received one.
        Gson().toJson(request).parseTransferRequest()
    }

    suspend fun prepareTransfer(request: TransferRequest) = withContext(Dispatchers.IO) {
        val start = _state.value
        require(!start.profile.child && start.profile.id == request.profileId)
        val reference = request.media
        // No match or several matching fingerprints both fail.
        val source = repo.db.sources().filter { it.active && it.kind != SourceKind.DEMO }.singleOrNull { it.sourceFingerprint() == reference.sourceId }
            ?: throw SourceFailure("Source indisponible sur la TV.")
        // Builds the local media id that the source uses for a remote id.
        fun id(remote: String, kind: MediaKind) = if (source.kind == SourceKind.M3U) "${source.id}:$remote" else stableId(source.id, if (source.kind == SourceKind.XTREAM) "${kind.name}:$remote" else remote)
        var target = repo.db.media(id(reference.remoteId, reference.kind))
        // If the episode is not stored locally yet, loading the series details can store it, so
        // the lookup is retried.
        if (target == null && reference.kind == MediaKind.EPISODE) {
            val parent = repo.db.media(id(reference.parentId, MediaKind.SERIES)) ?: throw SourceFailure("Série indisponible sur la TV.")
            requireAccess(parent); repo.detail(parent)
            target = repo.db.media(id(reference.remoteId, reference.kind))
        }
        val media = target ?: throw SourceFailure("Version indisponible sur la TV.")
        requireAccess(media)
        val app = getApplication<KbeApp>()
        require(app.recordingSchedule.activeSource != media.sourceId)
        // Durations must agree within 2 s (5,400,000 vs 5,401,500 ms passes). A zero or negative
        // value on either side skips the check.
        require(request.durationMs <= 0L || media.durationMs <= 0L || abs(request.durationMs - media.durationMs) <= 2_000L)
        app.videoDownloads.pauseForSource(); require(media.kind == reference.kind && media.url.isNotBlank()); require(_state.value.profile.id == request.profileId)
        media
    }

}
