/*
 * Renders the full-screen player over a PlayerEngine: it collects the engine state and recorder
 * state, and polls the position every 500 ms and the diagnostics every second. It draws the video
 * surface with overlays, a top bar, a bottom control row and a track-selection dialog. Local state
 * (top, locked, track, ratio, speed, feedback) decides what is shown. Touches and key presses call
 * revealControls, which restarts the 4 s auto-hide countdown. On TV, focus moves to the pause
 * button while the controls show and to an invisible 1 dp box while they are hidden. A
 * DisposableEffect hides the system bars and keeps the screen on, then restores the bars, the flag
 * and the brightness when the player leaves composition.
 */
package com.teltalia.ui

import android.content.Context
import android.media.AudioManager
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.ui.AspectRatioFrameLayout
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.player.PlayerEngine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.Locale

/**
 * With inPip true, touch and key handling is disabled and the control overlays are hidden. onZap
 * receives -1 for the previous live channel and +1 for the next. A change of remoteActivity to any
 * nonzero value reveals the controls. A null onTransfer hides the transfer action.
 */
@Composable
fun FullPlayerUi(
    vm: AppViewModel,
    s: UiState,
    engine: PlayerEngine,
    onClose: () -> Unit,
    onZap: (Int) -> Unit,
    inPip: Boolean,
    onRemote: () -> Unit = {},
    showEndedReplay: Boolean = true,
    remoteOpen: Boolean = false,
    remoteActivity: Int = 0,
    onTransfer: ((Media) -> Unit)? = null,
) {
    val state by engine.state.collectAsState()
    val media = state.media
    // Keyed on the media id, so a new item starts from its own Media value and never shows the
    // previous item's markers while its load is pending.
    var markers by remember(media?.id) { mutableStateOf(media) }
    // Markers load only for non-live media that is not a local recording, and if the call throws,
    // the plain media is kept. CancellationException is rethrown so that a media change cancels
    // the old load instead of writing its fallback over the new item.
    LaunchedEffect(media?.id) {
        if (media != null && media.kind != MediaKind.LIVE && media.sourceId != "kbe-local-recording") {
            markers = try {
                vm.playbackMarkers(media)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                media
            }
        }
    }
    // Restarts from 0 when the engine or the media id changes. Only the live programme label reads
    // this polled position.
    val markerPosition by produceState(0L, engine, media?.id) {
        while (true) {
            value = engine.positionMs
            delay(500)
        }
    }
    val liveProgrammes = rememberLiveProgrammes(vm, media, s.guideRevision)
    val recording by engine.recorder.state.collectAsState()
    var diagnosticOpen by remember { mutableStateOf(false) }
    var qualityDialogOpen by remember { mutableStateOf(false) }
    // Incremented, never toggled, so each request from the diagnostic dialog reaches
    // VideoQualityControls as a new value.
    var qualityRequest by remember { mutableIntStateOf(0) }
    // Starts as an empty JSONObject until the first poll and is refreshed every second for both
    // the diagnostic dialog and the quality controls.
    val diagnostic by produceState(JSONObject(), engine) {
        while (true) {
            value = engine.diagnostics()
            delay(1000)
        }
    }
    // Null means no track dialog is open; otherwise it holds a media3 track type constant that
    // selects which dialog is shown.
    var track by remember { mutableStateOf<Int?>(null) }
    var locked by remember { mutableStateOf(false) }
    // 0 is fit, 1 is fill and 2 is zoom. The resize button cycles through them.
    var ratio by remember { mutableIntStateOf(0) }
    var feedback by remember { mutableStateOf("") }
    // Reset to the settings value whenever the profile or the saved speed changes, which discards
    // any speed chosen with the speed button.
    var speed by remember(s.profile.id, s.settings.playbackSpeed) { mutableFloatStateOf(s.settings.playbackSpeed) }
    // Whether the controls are visible; every new media id starts with them shown.
    var top by remember(media?.id) { mutableStateOf(true) }
    // Only changes of this value matter: it is a key of the hide effect, so each increment
    // restarts the countdown.
    var activityCount by remember { mutableIntStateOf(0) }
    var pointerDown by remember { mutableStateOf(false) }
    var keyDown by remember { mutableStateOf(false) }
    // Plain set of key codes currently held; it is not Compose state, so keyDown is the observable
    // copy that the hide effect reads.
    val pressedKeys = remember { linkedSetOf<Int>() }
    var wakeKey by remember { mutableStateOf<Int?>(null) }

    // Setting top alone would not restart a running countdown when the controls are already
    // visible, so the counter is bumped as well.
    fun revealControls() {
        top = true
        activityCount += 1
    }

    // False while in PiP, while any dialog or the remote is open, and while playback has ended or
    // reports an error, so the controls stay up in those cases.
    val autoHide = !inPip && !diagnosticOpen && !qualityDialogOpen && track == null &&
        !remoteOpen && !state.ended && state.error.isEmpty()
    // Controls hide after 4 s without activity; a held finger or key suspends the countdown.
    LaunchedEffect(media?.id, top, activityCount, autoHide, pointerDown, keyDown) {
        // Any change of a key cancels the pending delay. For example, a tap 3 s after the controls
        // appear bumps activityCount, so they hide 4 s after the tap, 7 s after they first
        // appeared.
        if (top && autoHide && !pointerDown && !keyDown) {
            delay(4000)
            top = false
        }
    }
    // The initial value 0 counts as no remote activity.
    LaunchedEffect(remoteActivity) {
        if (remoteActivity != 0) revealControls()
    }
    // Clears the held-input tracking when auto-hide turns off. A release delivered elsewhere while
    // a dialog was open then cannot leave the countdown suspended.
    LaunchedEffect(autoHide) {
        if (!autoHide) {
            pointerDown = false
            pressedKeys.clear()
            keyDown = false
        }
    }

    // Throws if the player is not hosted in an activity; the window is needed for the bar, flag
    // and brightness changes.
    val activity = requireNotNull(LocalActivity.current)
    val context = LocalContext.current
    val audio = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // The first callback asks for a quality request and closes the dialog; the second only closes
    // it.
    if (diagnosticOpen) {
        PlaybackDiagnosis(
            s,
            engine,
            diagnostic,
            vm,
            {
                qualityRequest += 1
                diagnosticOpen = false
            },
            { diagnosticOpen = false },
        )
    }
    val tv = isTv()
    val pauseFocus = remember { FocusRequester() }
    val hiddenControlsFocus = remember { FocusRequester() }
    val focusView = LocalView.current
    // Restarts whenever the controls show or hide, so focus follows whichever set is on screen.
    // While locked, focus is left alone.
    LaunchedEffect(tv, inPip, top, locked) {
        if (!tv || inPip || locked) return@LaunchedEffect
        // Wait until the view is attached and has window focus, then two frames,
        // before restoring keyboard focus.
        while (!focusView.isAttachedToWindow || !focusView.hasWindowFocus()) {
            delay(32)
        }
        withFrameNanos {}
        withFrameNanos {}
        (if (top) pauseFocus else hiddenControlsFocus).requestFocus()
    }
    // While locked, the back press is consumed and does nothing.
    BackHandler { if (!locked) onClose() }
    // Hides the system bars (swipe to reveal) and keeps the screen on while the player is shown.
    DisposableEffect(Unit) {
        // Captured before any brightness drag so it can be restored on dispose; a negative value
        // there means the system default brightness.
        val previousBrightness = activity.window.attributes.screenBrightness
        val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        bars.hide(WindowInsetsCompat.Type.systemBars())
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            bars.show(WindowInsetsCompat.Type.systemBars())
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            activity.window.attributes = activity.window.attributes.apply { screenBrightness = previousBrightness }
        }
    }
    // Each new message clears 1.6 s after it was set. Because the text is the key, setting the
    // same text again does not restart the timer.
    LaunchedEffect(feedback) {
        if (feedback.isNotEmpty()) {
            delay(1600)
            feedback = ""
        }
    }
    Box(
        Modifier.fillMaxSize().background(Color.Black).testTag("full-player")
            // Any touch reveals the controls; the initial pass sees it before child gestures consume it.
            .pointerInput(inPip, media?.id) {
                if (inPip) return@pointerInput
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass lets this parent see every event before the children
                        // do, and nothing is consumed. pointerDown is true while any finger is
                        // down, which suspends hiding until the last finger lifts.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        pointerDown = event.changes.any { it.pressed }
                        if (pointerDown) revealControls()
                    }
                }
            }
            .onPreviewKeyEvent { event ->
                val code = event.nativeKeyEvent.keyCode
                // Keys are tracked before the TV check, so a held key on any device suspends
                // hiding.
                if (event.type == KeyEventType.KeyDown) pressedKeys.add(code)
                else if (event.type == KeyEventType.KeyUp) pressedKeys.remove(code)
                keyDown = pressedKeys.isNotEmpty()
                // Off TV, and in PiP, the event always passes through unhandled.
                if (!tv || inPip) return@onPreviewKeyEvent false
                when {
                    // The key that wakes the hidden controls is swallowed until it is released.
                    event.type == KeyEventType.KeyDown && !top -> {
                        wakeKey = code
                        revealControls()
                        true
                    }
                    // Swallows the repeat KeyDowns and the final KeyUp of the waking key. A held
                    // D-pad press then neither moves focus nor presses a button once the controls
                    // appear.
                    wakeKey == code -> {
                        if (event.type == KeyEventType.KeyUp) wakeKey = null
                        true
                    }
                    else -> {
                        // Any other press restarts the countdown and still reaches the focused
                        // control.
                        if (event.type == KeyEventType.KeyDown) revealControls()
                        false
                    }
                }
            },
    ) {
        VideoSurface(
            engine,
            Modifier.fillMaxSize(),
            false,
            when (ratio) {
                1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            },
            s.settings.subtitleScale,
        )

        // Column placed at the top end, 64 dp down, below the top bar.
        media?.let { currentMedia ->
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 64.dp, end = 12.dp)
                    .widthIn(max = 240.dp),
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The controls are shown only while the bars are visible, unlocked and outside
                    // PiP. The callback reports whether the quality dialog is open, which pauses
                    // auto-hide through qualityDialogOpen.
                    VideoQualityControls(
                        vm,
                        currentMedia,
                        engine,
                        diagnostic,
                        top && !inPip && !locked,
                        qualityRequest,
                        { qualityDialogOpen = it },
                    )
                    // Only for movies and episodes, not for local recordings, the demo source
                    // or child profiles.
                    onTransfer?.takeIf {
                        top && !inPip && !locked &&
                            currentMedia.kind in listOf(MediaKind.MOVIE, MediaKind.EPISODE) &&
                            currentMedia.sourceId !in listOf("kbe-local-recording", "kbe-demo-v1") &&
                            !s.profile.child
                    }?.let { transfer ->
                        Action("Continuer sur la TV", { transfer(currentMedia) })
                    }
                }
            }
        }

        // The layer covers the middle 55 % of the height, leaving 22.5 % free above and below for
        // the bars. Double tap and drag are detected in separate pointerInput blocks.
        if (!tv && !inPip) {
            // Transparent gesture layer: double tap seeks, vertical drag sets brightness
            // on the left half and volume on the right half.
            Box(
                Modifier
                    .fillMaxWidth().fillMaxHeight(.55f).align(Alignment.Center)
                    .pointerInput(locked, media?.id) {
                        detectTapGestures(
                            onDoubleTap = {
                                if (!locked) {
                                    // A tap on the right half seeks forward and a tap on the left
                                    // half seeks back.
                                    val forward = it.x > size.width / 2
                                    val delta = if (forward) 10_000L else -10_000L
                                    // An unknown duration (0 or less) leaves only the lower bound.
                                    // For example, at 5 s a backward tap seeks to 0, and at 95 s
                                    // of 100 s a forward tap seeks to 100 s. The engine's seek goes
                                    // through the live buffer while timeshift is active.
                                    val target = (engine.positionMs + delta).coerceIn(0L, engine.durationMs.takeIf { it > 0 } ?: Long.MAX_VALUE)
                                    engine.seekTo(target)
                                    feedback = (if (forward) "+10" else "-10") + " s"
                                }
                            },
                        )
                    }
                    .pointerInput(locked, media?.id) {
                        // The side is fixed at drag start, so a drag that crosses the middle keeps
                        // controlling the side where it began.
                        var left = false
                        detectVerticalDragGestures(
                            onDragStart = { left = it.x < size.width / 2 },
                            onVerticalDrag = { change, dy ->
                                if (!locked) {
                                    change.consume()
                                    if (left) {
                                        // A negative window value (system default) starts the drag
                                        // from 0.5. For example, dragging up 100 px on a 1000 px
                                        // layer raises 0.5 to 0.6, and the 0.02 floor keeps the
                                        // screen from going fully dark.
                                        val windowBrightness = activity.window.attributes.screenBrightness.takeIf { it >= 0f } ?: .5f
                                        val value = (windowBrightness - dy / size.height).coerceIn(.02f, 1f)
                                        activity.window.attributes = activity.window.attributes.apply { screenBrightness = value }
                                        feedback = "Luminosité ${(value * 100).toInt()} %"
                                    } else {
                                        // Each drag event moves the volume one step regardless of
                                        // its size, up for an upward drag. For example, with max
                                        // 15 and current 7, an upward move gives 8 and shows 8 ×
                                        // 100 / 15 = 53 % by integer division.
                                        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                        val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                                        if (kotlin.math.abs(dy) > 1f) audio.setStreamVolume(AudioManager.STREAM_MUSIC, (current + if (dy < 0) 1 else -1).coerceIn(0, max), 0)
                                        feedback = "Volume ${audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max} %"
                                    }
                                }
                            },
                        )
                    },
            )
        }

        // The top bar and the bottom controls appear only when the controls are visible, unlocked
        // and outside PiP.
        if (!inPip && top && !locked) {
            Row(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Ink.background.copy(.9f), Color.Transparent)))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Action("‹ Retour", onClose)
                Text(
                    media?.title ?: "",
                    Modifier.weight(1f).padding(horizontal = 16.dp),
                    color = Ink.text,
                    maxLines = 1,
                )
            }
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Ink.background.copy(.97f))))
                    .navigationBarsPadding()
                    .padding(horizontal = if (tv) 28.dp else 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (state.notice.isNotBlank()) {
                    Text(state.notice, color = Ink.gold, fontSize = 12.sp)
                }
                // Receives the polled position, the engine duration and the timeshift flag, so the
                // label can follow playback on live channels.
                if (media?.kind == MediaKind.LIVE) {
                    LiveProgrammeLabel(liveProgrammes, markerPosition, engine.durationMs, state.timeshift)
                }
                PlaybackTimeline(engine, media?.kind == MediaKind.LIVE)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Skip markers are not available for live channels or local recordings.
                    if (media != null && media.kind != MediaKind.LIVE &&
                        media.sourceId != "kbe-local-recording"
                    ) {
                        // markers holds the media itself until the marker load replaces it.
                        item { PlaybackMarkerControls(engine, markers) }
                    }
                    // Channel zapping appears only for live media.
                    if (media?.kind == MediaKind.LIVE) {
                        item { Action("Précédent", { onZap(-1) }) }
                    }
                    item {
                        // The label and the action both follow state.playing. This button is the
                        // TV focus target while the controls are visible.
                        Action(
                            if (state.playing) "Pause" else "Lecture",
                            { if (state.playing) engine.player.pause() else engine.player.play() },
                            Modifier
                                .widthIn(min = 112.dp)
                                .testTag("player-play-pause")
                                .focusRequester(pauseFocus),
                        )
                    }
                    if (media?.kind == MediaKind.LIVE) {
                        item { Action("Suivant", { onZap(1) }) }
                    }
                    // Seeking back clamps at zero; holding the button speeds the steps up.
                    if (media != null && media.kind != MediaKind.LIVE) item { RepeatingSeekAction(false, state.seekable, "player-seek-back", media.id) { engine.seekBy(-it) } }
                    if (media != null && media.kind != MediaKind.LIVE) item { RepeatingSeekAction(true, state.seekable, "player-seek-forward", media.id) { engine.seekBy(it) } }
                    item {
                        Action("Pistes audio", { track = C.TRACK_TYPE_AUDIO }, Modifier.testTag("player-audio-button"))
                    }
                    item { Action("Qualité vidéo", { track = C.TRACK_TYPE_VIDEO }, Modifier.testTag("player-quality-button")) }
                    item { Action("Sous-titres", { track = C.TRACK_TYPE_TEXT }, Modifier.testTag("player-subtitle-button")) }
                    // The label names the current mode, and each press advances ratio 0 → 1 → 2 →
                    // 0.
                    item { Action(if (ratio == 0) "Ajuster" else if (ratio == 1) "Étirer" else "Zoom", { ratio = (ratio + 1) % 3 }) }
                    // Locking hides the bars and the gesture actions; only the unlock buttons
                    // below remain.
                    item { Action("Verrouiller", { locked = true }) }
                    item {
                        // The label trims trailing zeros: 1.0 becomes "1", and 1.25 stays "1.25".
                        // The speed steps by 0.25 from 0.5 to 2.0, then wraps from 2.25 back to
                        // 0.5, and it is applied to the player right away.
                        Action("${speed.toString().trimEnd('0').trimEnd('.')}×", {
                            speed = (speed + 0.25f).let { next -> if (next > 2f) 0.5f else next }
                            engine.player.setPlaybackSpeed(speed)
                        })
                    }
                    item { Action("Diagnostic", { diagnosticOpen = true }) }
                    item { Action("Télécommande", onRemote) }
                }
            }
        }
        // Present only while the controls are hidden on TV, so key presses still have a focused
        // target that reaches the key handler.
        if (tv && !top && !inPip) {
            // Invisible focus target while the controls are hidden.
            Box(Modifier.size(1.dp).focusRequester(hiddenControlsFocus).focusable())
        }

        // When locked with the controls shown, the unlock button sits at the bottom. When locked
        // with them hidden, a top-end button both unlocks and shows the controls.
        if (locked && top && !inPip) Action("Déverrouiller les commandes", { locked = false }, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp))
        if (locked && !top && !inPip) Action("Déverrouiller", { locked = false; top = true }, Modifier.align(Alignment.TopEnd).padding(16.dp))
        if (feedback.isNotEmpty()) Text(feedback, color = Ink.gold, modifier = Modifier.align(Alignment.Center).background(Ink.background.copy(.9f)).padding(18.dp))
        // Sits 78 dp down while the top bar is visible so it clears the bar, and 12 dp down
        // otherwise.
        if (recording.active && !inPip) Action("● REC · Arrêter", { engine.recorder.stop() }, Modifier.align(Alignment.TopEnd).padding(top = if (top) 78.dp else 12.dp, end = 12.dp).testTag("player-recording"), true)
        else if (!inPip && top && (media?.kind == MediaKind.LIVE || media?.kind == MediaKind.MOVIE || media?.kind == MediaKind.EPISODE) && !recording.active && recording.message.isNotBlank() && !s.profile.child) {
            // The last recorder message shows only when no recording is active, for live, movie or
            // episode media and non-child profiles.
            Text(recording.message, color = Ink.text, fontSize = 12.sp, modifier = Modifier.align(Alignment.TopEnd).padding(top = 75.dp, end = 12.dp).background(Ink.background.copy(.85f)).padding(8.dp))
        }
        // Shown whenever playback has ended and showEndedReplay is true, in PiP as well. It seeks
        // to 0 and then plays.
        if (state.ended && showEndedReplay) Action("Recommencer", { engine.player.seekTo(0L); engine.player.play() }, Modifier.align(Alignment.Center))
    }
    // Groups are read from the player's current tracks when the dialog composes and filtered to
    // the requested type.
    track?.let { type ->
        val groups = engine.player.currentTracks.groups.filter { it.type == type }
        AlertDialog(
            onDismissRequest = { track = null },
            confirmButton = { Action("Fermer", { track = null }) },
            title = { Text(when (type) { C.TRACK_TYPE_AUDIO -> "Pistes audio"; C.TRACK_TYPE_TEXT -> "Sous-titres"; else -> "Qualité vidéo" }) },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // For subtitles this entry disables the text type. For audio and video it
                    // clears the overrides and re-enables the type, which returns selection to
                    // automatic.
                    item {
                        Action(
                            if (type == C.TRACK_TYPE_TEXT) "Désactivés" else "Automatique",
                            {
                                engine.player.trackSelectionParameters = engine.player.trackSelectionParameters.buildUpon()
                                    .clearOverridesOfType(type)
                                    .setTrackTypeDisabled(type, type == C.TRACK_TYPE_TEXT)
                                    .build()
                                track = null
                            },
                            Modifier.fillMaxWidth(),
                        )
                    }
                    groups.forEach { group ->
                        items(group.length) { index ->
                            val format = group.getTrackFormat(index)
                            // A check mark needs both the group and this track selected.
                            val selected = group.isSelected && group.isTrackSelected(index)
                            // Video rows read, for example, "1920×1080 · 25 i/s · 5000 kb/s" for a
                            // 5,000,000 bit/s track. A frame rate of 0 or less shows "?". Audio
                            // rows drop a null MIME type, and text rows with neither an id nor a
                            // language are labelled as external.
                            val label = when (type) {
                                C.TRACK_TYPE_AUDIO -> listOf(Locale.forLanguageTag(format.language.orEmpty()).displayLanguage.ifBlank { format.language ?: "Audio" }, format.sampleMimeType, "${format.channelCount} canaux").filterNotNull().joinToString(" · ")
                                C.TRACK_TYPE_TEXT -> if (format.id.isNullOrBlank() && format.language.isNullOrBlank())
                                    "Sous-titre externe" else (format.label ?: format.language ?: format.id ?: "Sous-titre")
                                else -> "${format.width}×${format.height} · ${format.frameRate.takeIf { it > 0 }?.toInt() ?: "?"} i/s · ${(format.bitrate / 1000f).toInt()} kb/s"
                            }
                            Action(
                                if (selected) "✓ $label" else label,
                                {
                                    // Re-enables the type first, which matters after subtitles
                                    // were disabled, then overrides the type to exactly this track
                                    // of its group.
                                    engine.player.trackSelectionParameters = engine.player.trackSelectionParameters.buildUpon()
                                        .setTrackTypeDisabled(type, false)
                                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(index)))
                                        .build()
                                    track = null
                                },
                                Modifier.fillMaxWidth().testTag(if (type == C.TRACK_TYPE_AUDIO) "audio-track-$index" else "track-$index"),
                            )
                        }
                    }
                    // Shown when the player reports no track group of this type; the automatic or
                    // disabled entry is still listed above it.
                    if (groups.isEmpty()) item { Text("Aucune option disponible", color = Ink.text) }
                }
            },
        )
    }
}
