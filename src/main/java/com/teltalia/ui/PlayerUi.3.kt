/*
 * Builds the full player's on-screen control row and wraps each remembered Compose state in small
 * read and write helpers. The row extension is re-run on composition, reading marker media,
 * playback position and engine state to decide which buttons exist. Clicks either call
 * PlayerEngine directly or write into the state holders the caller owns: diagnostic flag, track
 * code, resize mode, speed and lock. Items are added in a fixed order, so on-screen and focus
 * order follow the order of the item calls.
 */
package com.teltalia.ui

import android.app.Activity
import android.app.PictureInPictureParams
import android.os.Build
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.player.EngineState
import com.teltalia.player.PlayerEngine
import com.teltalia.recording.RecordingState
import org.json.JSONObject

// Read and write helpers for the full player's remembered state.

private fun engineState(s: State<EngineState>): EngineState = s.value
private fun markers(s: MutableState<Media?>): Media? = s.value
private fun setMarkers(s: MutableState<Media?>, v: Media?) { s.value = v }
private fun markerPosition(s: State<Long>): Long = s.value
private fun recording(s: State<RecordingState>): RecordingState = s.value
private fun diagnosticOpen(s: MutableState<Boolean>): Boolean = s.value
private fun setDiagnosticOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun qualityDialogOpen(s: MutableState<Boolean>): Boolean = s.value
private fun setQualityDialogOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * MutableIntState and MutableFloatState are read through intValue and floatValue, the primitive
 * properties, rather than the boxed value.
 */
private fun qualityRequest(s: MutableIntState): Int = s.intValue
private fun setQualityRequest(s: MutableIntState, v: Int) { s.intValue = v }
private fun diagnostic(s: State<JSONObject?>): JSONObject? = s.value
private fun track(s: MutableState<Int?>): Int? = s.value
private fun setTrack(s: MutableState<Int?>, v: Int?) { s.value = v }
private fun locked(s: MutableState<Boolean>): Boolean = s.value
private fun setLocked(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun ratio(s: MutableIntState): Int = s.intValue
private fun setRatio(s: MutableIntState, v: Int) { s.intValue = v }
private fun feedback(s: MutableState<String?>): String? = s.value
private fun setFeedback(s: MutableState<String?>, v: String?) { s.value = v }
private fun speed(s: MutableFloatState): Float = s.floatValue
private fun setSpeed(s: MutableFloatState, v: Float) { s.floatValue = v }
private fun top(s: MutableState<Boolean>): Boolean = s.value
private fun setTop(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun activityCount(s: MutableIntState): Int = s.intValue
private fun setActivityCount(s: MutableIntState, v: Int) { s.intValue = v }
private fun pointerDown(s: MutableState<Boolean>): Boolean = s.value
private fun setPointerDown(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun keyDown(s: MutableState<Boolean>): Boolean = s.value
private fun setKeyDown(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun wakeKey(s: MutableState<Int?>): Int? = s.value
private fun setWakeKey(s: MutableState<Int?>, v: Int?) { s.value = v }

/**
 * The activity counter is bumped even when the controls are already visible, because writing an
 * equal value to Compose state does not notify readers; incrementing gives anything keyed on it a
 * fresh value on every reveal.
 */
private fun revealControls(visible: MutableState<Boolean>, activity: MutableIntState) {
    setTop(visible, true)
    setActivityCount(activity, activityCount(activity) + 1)
}

private fun onCloseClick(
    locked: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    // While locked, a close click only unlocks, so leaving the locked player takes two clicks.
    if (locked(locked)) setLocked(locked, false) else onClose()
}

/**
 * Button visibility is decided when items are emitted, not when clicked, so marker and seek
 * buttons appear and vanish as position and engine state recompose the list.
 */
private fun LazyListScope.fullPlayerUiRow(
    media: Media?,
    engine: PlayerEngine,
    engineState: State<EngineState>,
    pause: FocusRequester,
    state: UiState,
    vm: AppViewModel,
    tv: Boolean,
    activity: Activity,
    diagnosticOpen: MutableState<Boolean>,
    markers: MutableState<Media?>,
    position: State<Long>,
    track: MutableState<Int?>,
    locked: MutableState<Boolean>,
    ratio: MutableIntState,
    speed: MutableFloatState,
    onRemote: () -> Unit,
    onZap: (Int) -> Unit,
) {
    item { PlayerButton("Диагностика", Icons.Default.Info) { setDiagnosticOpen(diagnosticOpen, !diagnosticOpen(diagnosticOpen)) } }
    // Skip intro while the position lies inside the intro
    if (markers(markers)?.let { it.introEndMs > markerPosition(position) } == true &&
        markerPosition(position) >= (markers(markers)?.introStartMs ?: 0L)
    ) {
        // Shown only when introStartMs <= position < introEndMs; with intro 5000 to 65000 ms,
        // position 30000 shows it and 65000 hides it. Null markers make the let yield null, which
        // is not true, so nothing shows. The click re-reads the markers and falls back to 0.
        item { PlayerButton("Пропустить заставку", Icons.Default.PlayArrow) { engine.seekTo(markers(markers)?.introEndMs ?: 0L) } }
    }
    // Credits have started
    if ((markers(markers)?.creditsStartMs ?: 0L) > 0L &&
        markerPosition(position) >= (markers(markers)?.creditsStartMs ?: Long.MAX_VALUE)
    ) {
        // A zero or absent creditsStartMs fails the first check, so the button needs a positive
        // credits start that the position has reached; with credits at 1200000 ms it appears from
        // that position on.
        item { PlayerButton("Далее", Icons.Default.PlayArrow) { engine.next() } }
    }
    // The ±10 s buttons are hidden only for live media the engine reports as not seekable; null
    // media is not LIVE, so they still show.
    if (media?.kind != MediaKind.LIVE || engineState(engineState).seekable) {
        item { PlayerButton("-10", Icons.Default.KeyboardArrowLeft) { engine.seekBy(-10_000) } }
    }
    // The toggle reads engine state at click time, so it pauses when playing and plays otherwise,
    // whatever the state was at composition.
    item { TvPaletteButton(focusRequester = pause) { if (engineState(engineState).playing) engine.pause() else engine.play() } }
    if (media?.kind != MediaKind.LIVE || engineState(engineState).seekable) {
        item { PlayerButton("+10", Icons.Default.PlayArrow) { engine.seekBy(10_000) } }
    }
    item { PlayerButton("Сначала", Icons.Default.Refresh) { engine.seekTo(0L) } }
    if (media?.kind == MediaKind.LIVE) {
        // Go-live is offered only while the engine reports timeshift; the channel buttons pass +1
        // and -1 to onZap.
        if (engineState(engineState).timeshift) item { PlayerButton("↺ Живого", Icons.Default.PlayArrow) { engine.goLive() } }
        item { PlayerButton("⌨", Icons.Default.Settings) { onRemote() } }
        item { PlayerLongButton("▲", Icons.Default.KeyboardArrowUp, true) { onZap(1) } }
        item { PlayerLongButton("▼", Icons.Default.KeyboardArrowDown, true) { onZap(-1) } }
    }
    // Track buttons do not open anything themselves; each writes its own code (audio 1, video 2,
    // subtitles 3) into the shared track holder.
    item { PlayerButton("Аудио", Icons.Default.List) { setTrack(track, 1) } }
    item { PlayerButton("Субтитры", Icons.Default.List) { setTrack(track, 3) } }
    item { PlayerButton("Размер субтитров", Icons.Default.Settings) { vm.cycleSubtitleScale() } }
    // The format button further down wraps the resize mode with modulo 5, so from 4 the next click
    // gives 0.
    item { PlayerButton("Видео", Icons.Default.List) { setTrack(track, 2) } }
    // Cycles through the five AspectRatioFrameLayout resize modes
    item { PlayerButton("Формат", Icons.Default.Settings) { setRatio(ratio, (ratio(ratio) + 1) % 5) } }
    // Speed presets are offered only for non-live media, null media included.
    if (media?.kind != MediaKind.LIVE) {
        // Each of the six speeds has its own list item; each sets the remembered speed and the engine
        // together so they stay in step.
        item { PlayerButton("0.5x", Icons.Default.Settings) { setSpeed(speed, 0.5f); engine.setSpeed(0.5f) } }
        item { PlayerButton("0.75x", Icons.Default.Settings) { setSpeed(speed, 0.75f); engine.setSpeed(0.75f) } }
        item { PlayerButton("1x", Icons.Default.Settings) { setSpeed(speed, 1f); engine.setSpeed(1f) } }
        item { PlayerButton("1.25x", Icons.Default.Settings) { setSpeed(speed, 1.25f); engine.setSpeed(1.25f) } }
        item { PlayerButton("1.5x", Icons.Default.Settings) { setSpeed(speed, 1.5f); engine.setSpeed(1.5f) } }
        item { PlayerButton("2x", Icons.Default.Settings) { setSpeed(speed, 2f); engine.setSpeed(2f) } }
    }
    // enterPictureInPictureMode with PictureInPictureParams needs API 26 (O), so the SDK check
    // comes first; the feature check then asks whether the device supports picture-in-picture, and
    // TV never gets the button.
    if (!tv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        activity.packageManager.hasSystemFeature("android.software.picture_in_picture")
    ) {
        item { PlayerButton("PIP", Icons.Default.Settings) { activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build()) } }
    }
    // The label names the action: "Открыть" while locked, "Замок" otherwise; the same lock is also
    // released by the close handler.
    if (!tv) item { PlayerButton(if (locked(locked)) "Открыть" else "Замок", Icons.Default.Settings) { setLocked(locked, !locked(locked)) } }
}
