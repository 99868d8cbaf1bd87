package com.teltalia.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.teltalia.KbeApp
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.isAdult
import com.teltalia.player.EngineState
import com.teltalia.player.PlayerEngine
import com.teltalia.recording.DownloadJob
import com.teltalia.recording.DownloadQueue
import com.teltalia.recording.LocalRecording
import com.teltalia.recording.recordingMetadata
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun readUi(s: State<UiState>) = s.value

private fun readEngineState(s: State<EngineState>) = s.value

private fun readDownloadJobs(s: State<List<DownloadJob>>) = s.value

private fun readScreen(value: MutableState<String>) = value.value
private fun writeScreen(value: MutableState<String>, item: String) { value.value = item }
private fun readDetail(value: MutableState<Media?>) = value.value
private fun writeDetail(value: MutableState<Media?>, item: Media?) { value.value = item }
private fun readTransferMedia(value: MutableState<Media?>) = value.value
private fun writeTransferMedia(value: MutableState<Media?>, item: Media?) { value.value = item }
private fun readTrailer(value: MutableState<Media?>) = value.value
private fun writeTrailer(value: MutableState<Media?>, item: Media?) { value.value = item }
private fun readFullscreen(value: MutableState<Boolean>) = value.value
private fun writeFullscreen(value: MutableState<Boolean>, item: Boolean) { value.value = item }
private fun readRemoteMenuRequest(value: MutableIntState) = value.intValue
private fun writeRemoteMenuRequest(value: MutableIntState, item: Int) { value.intValue = item }
private fun readPlayerRemoteActivity(value: MutableIntState) = value.intValue
private fun writePlayerRemoteActivity(value: MutableIntState, item: Int) { value.intValue = item }
private fun readShowRemote(value: MutableState<Boolean>) = value.value
private fun writeShowRemote(value: MutableState<Boolean>, item: Boolean) { value.value = item }
private fun readProfiles(value: MutableState<Boolean>) = value.value
private fun writeProfiles(value: MutableState<Boolean>, item: Boolean) { value.value = item }
private fun readHomeEditor(value: MutableState<Boolean>) = value.value
private fun writeHomeEditor(value: MutableState<Boolean>, item: Boolean) { value.value = item }
private fun readStartupProfileChosen(value: MutableState<Boolean>) = value.value
private fun writeStartupProfileChosen(value: MutableState<Boolean>, item: Boolean) { value.value = item }
private fun readPlayJob(value: MutableState<Job?>) = value.value
private fun writePlayJob(value: MutableState<Job?>, item: Job?) { value.value = item }

private fun saveProgress(
    engine: PlayerEngine,
    scope: CoroutineScope,
    vm: AppViewModel,
    ended: Boolean = false,
): Job? {
    val media = engine.state.value.media ?: return null
    // Read the player on the calling thread before switching to IO
    val position = engine.player.currentPosition
    // Clamp because the player can report a negative duration while it is unknown.
    val duration = engine.player.duration.coerceAtLeast(0L)
    // Recordings opened by openRecording carry this source id, so their progress goes to the
    // recorder on IO instead of through the view model.
    return if (media.sourceId == "kbe-local-recording") {
        scope.launch(Dispatchers.IO) {
            engine.recorder.localProgress(
                media.id,
                position,
                duration,
            )
        }
    } else {
        vm.progress(
            media,
            engine.player.currentPosition,
            engine.player.duration.coerceAtLeast(0L),
            ended,
        )
    }
}

private fun downloadVideo(
    engine: PlayerEngine,
    vm: AppViewModel,
    context: Context,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    downloads: DownloadQueue,
    s: State<UiState>,
    playJob: MutableState<Job?>,
    scope: CoroutineScope,
    detail: MutableState<Media?>,
    screen: MutableState<String>,
    media: Media,
) {
    // Only non-child profiles can download, only movies and episodes, and only while no recording
    // is active. Only the recording case shows a message; the others return silently.
    if (readUi(s).profile.child || media.kind !in setOf(MediaKind.MOVIE, MediaKind.EPISODE) || engine.recorder.state.value.active) {
        if (engine.recorder.state.value.active) vm.message("Arrêtez l’enregistrement en cours avant de télécharger une vidéo.")
        return
    }
    // Cancel the pending play job first so it cannot start playback again after the engine is
    // stopped.
    readPlayJob(playJob)?.cancel()
    // Save progress before stop, while the engine still holds the media and position.
    saveProgress(engine, scope, vm)
    engine.stop()
    vm.requireAccess(media)
    // The notification permission is asked only on API 33+ and non-TV devices. The download is
    // queued whatever the answer.
    if (Build.VERSION.SDK_INT >= 33 && !(context.applicationContext as KbeApp).hasTelevisionFeatures && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // The queued copy is marked adult when either the source flag or the title and category check
    // says so.
    val protectedMedia = media.copy(adult = media.adult || isAdult(media.title, media.category))
    val owner = vm.workspace.files.id
    val profile = readUi(s).profile.id
    // The open detail is used as the parent only when it is this item's parent. Otherwise the
    // parent is looked up by id, and a blank parentId gives no parent.
    val selectedContext = readDetail(detail)?.takeIf { it.id == media.parentId }
    val parent = selectedContext ?: media.parentId.takeIf(String::isNotBlank)?.let { vm.workspace.database.media(it) }
    downloads.enqueue(protectedMedia, owner, profile, recordingMetadata(media, parent))
    writeDetail(detail, null)
    writeScreen(screen, "videos")
}

private fun openRecording(
    vm: AppViewModel,
    engine: PlayerEngine,
    onPlayerVisible: (Boolean) -> Unit,
    s: State<UiState>,
    scope: CoroutineScope,
    fullscreen: MutableState<Boolean>,
    row: LocalRecording,
) {
    // The recording must belong to the current workspace and profile. Child profiles never open
    // one, and adult ones need the unlocked state.
    if (row.owner != vm.workspace.files.id || row.profile != readUi(s).profile.id || (readUi(s).profile.child || (row.adult && !readUi(s).unlocked))) return
    try {
        saveProgress(engine, scope, vm)
        // Watched recordings restart from 0.
        engine.play(Media(row.id, "kbe-local-recording", row.id, MediaKind.MOVIE, row.title, adult = row.adult), engine.recorder.readableUri(row).toString(), emptyMap(), if (row.watched) 0L else row.positionMs)
        writeFullscreen(fullscreen, true)
        onPlayerVisible(true)
    } catch (e: Exception) {
        vm.message("Ce fichier n’est plus disponible sur cet appareil.")
    }
}
