/*
 * Playback controls for the player screen: a time formatter, a timeline with a seek bar, and a
 * seek button that repeats while held. The timeline polls the engine every 250 ms for position,
 * duration and seekability. A drag on the bar stores a scrub ratio that overrides the polled
 * position, and the seek is only sent when the drag ends. The seek button runs a HeldAction while
 * a confirm key or a finger is held, shows the step it reports, and resets on release, focus loss,
 * disable or a new mediaKey.
 */
package com.teltalia.ui

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltalia.domain.SeekAcceleration
import com.teltalia.player.PlayerEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Negative input is clamped to zero and the result is cut to whole seconds. Hours are shown only
 * from 3600 s up, so 3,725,000 ms gives "1:02:05" and 65,000 ms gives "01:05".
 */
fun playbackTime(ms: Long): String = (ms.coerceAtLeast(0) / 1000).let { sec ->
    if (sec >= 3600) "%d:%02d:%02d".format(sec / 3600, sec / 60 % 60, sec % 60) else "%02d:%02d".format(sec / 60, sec % 60)
}

@Composable
fun PlaybackTimeline(engine: PlayerEngine, live: Boolean) {
    val state by engine.state.collectAsState()
    // These polled values are keyed to the engine, so they start again from zero when a different
    // engine is passed in.
    var position by remember(engine) { mutableLongStateOf(0L) }
    var duration by remember(engine) { mutableLongStateOf(0L) }
    var seekable by remember(engine) { mutableStateOf(false) }
    val mediaId = state.media?.id
    // Null means no drag is in progress; keying on the media id drops any half-done drag when the
    // media changes.
    var scrub by remember(mediaId) { mutableStateOf<Float?>(null) }
    LaunchedEffect(engine) {
        while (isActive) {
            // The engine getters are read on the main dispatcher before the state is written.
            withContext(Dispatchers.Main.immediate) {
                position = engine.positionMs
                duration = engine.durationMs
                seekable = engine.state.value.seekable
            }
            delay(250L)
        }
    }
    // Dividing as Double avoids Long division, which would give 0: 30,000 / 120,000 gives 0.25.
    // With a zero duration the bar sits at 0.
    val ratio = scrub ?: if (duration > 0) (position.toDouble() / duration).toFloat().coerceIn(0f, 1f) else 0f
    Column(modifier = Modifier.fillMaxWidth().testTag("player-timeline")) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // For live media with at least 2.5 s of seekable lag, the text shows the time behind
            // live, such as "−00:05". Otherwise it shows the live marker. For other media it shows
            // duration × ratio, so a drag previews its target time.
            Text(
                if (live) if (seekable && duration - position >= 2_500L) "−${playbackTime((duration - position).coerceAtLeast(0L))}" else "● EN DIRECT" else playbackTime((duration * ratio).toLong()),
                modifier = Modifier.testTag("player-position"), color = Ink.text, fontSize = 12.sp,
            )
            Text(
                if (duration > 0 && (!live || seekable)) playbackTime(duration) else if (live) "Flux en direct" else "Durée indisponible",
                modifier = Modifier.testTag("player-duration"), color = Ink.muted, fontSize = 12.sp,
            )
        }
        // D-pad left/right on the focused bar seeks by 10 seconds.
        if (!live || seekable) Slider(
            value = ratio,
            onValueChange = { scrub = it },
            onValueChangeFinished = { scrub?.let { engine.seekTo((duration * it).toLong()) }; scrub = null },
            enabled = seekable && duration > 0, modifier = Modifier.fillMaxWidth().height(40.dp).testTag("player-seekbar").semantics { contentDescription = "Position de lecture" }
                .onPreviewKeyEvent { key ->
                    val native = key.nativeKeyEvent
                    // Both DOWN and UP of left and right are consumed, so the Slider's own key
                    // handling never moves the bar. Only DOWN seeks, so each auto-repeat adds
                    // another 10 s jump.
                    if (seekable && native.keyCode in listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT)) {
                        if (native.action == KeyEvent.ACTION_DOWN) engine.seekBy(if (native.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -10_000L else 10_000L)
                        true
                    } else false
                },
            colors = SliderDefaults.colors(thumbColor = LocalAccent.current, activeTrackColor = LocalAccent.current, inactiveTrackColor = Ink.line),
        )
    }
}

@Composable
fun RepeatingSeekAction(forward: Boolean, enabled: Boolean, tag: String, mediaKey: String? = null, onStep: (Long) -> Unit) {
    // HeldAction and the semantics lambda are created once per mediaKey; reading through this
    // state makes them call the newest onStep.
    val latest by rememberUpdatedState(onStep)
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    var stepMs by remember(mediaKey) { mutableLongStateOf(SeekAcceleration.BASE_MS) }
    var keyboardHeld by remember(mediaKey) { mutableStateOf(false) }
    var touchHeld by remember(mediaKey) { mutableStateOf(false) }
    // The callback stores each step for the label and the state text, then forwards it.
    val hold = remember(mediaKey) { HeldAction { stepMs = it; latest(it) } }
    fun reset() { hold.stop(); keyboardHeld = false; touchHeld = false; stepMs = SeekAcceleration.BASE_MS }
    // The hold is stopped when enabled changes, when a new HeldAction replaces it, or when the
    // button leaves composition.
    DisposableEffect(enabled, hold) { onDispose { hold.stop() } }
    LaunchedEffect(enabled) { if (!enabled) reset() }
    Box(
        Modifier.testTag(tag).width(90.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (focused || touchHeld) LocalAccent.current else Ink.surface)
            .border(if (focused) 4.dp else 1.dp, if (focused) Ink.text else Ink.line, RoundedCornerShape(9.dp))
            .semantics {
                role = Role.Button
                contentDescription = "${if (forward) "Avancer" else "Reculer"} de 10 secondes, maintenir pour accélérer"
                stateDescription = if (touchHeld || keyboardHeld) "Appui maintenu · saut de ${stepMs / 1_000} secondes" else "Relâché"
                if (!enabled) disabled()
                // An accessibility click sends one BASE_MS step. It reports as handled only when
                // the button is enabled.
                onClick { if (enabled) latest(SeekAcceleration.BASE_MS); enabled }
            }
            .onPreviewKeyEvent { key ->
                val native = key.nativeKeyEvent
                if (native.keyCode in listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER, 160)) {
                    // A fresh press has repeatCount 0. Repeats restart the hold only while
                    // keyboardHeld is still true, so repeats that arrive after a reset do nothing.
                    if (enabled && native.action == KeyEvent.ACTION_DOWN && (native.repeatCount == 0 || keyboardHeld)) { keyboardHeld = true; hold.start() }
                    else if (native.action == KeyEvent.ACTION_UP) reset()
                    // DOWN and UP of these keys are both consumed, so the press never reaches
                    // other key handlers.
                    true
                } else false
            }.onFocusChanged { if (!it.isFocused && keyboardHeld) reset() }.focusable(enabled, interaction)
            .pointerInput(enabled, mediaKey) {
                // The reset runs in finally, so the hold stops whether the finger lifts or the
                // gesture is cancelled.
                if (enabled) detectTapGestures(onPress = { touchHeld = true; hold.start(); try { tryAwaitRelease() } finally { reset() } })
            }.padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) { Text(SeekAcceleration.label(stepMs, forward), color = if (!enabled) Ink.muted else if (focused || touchHeld) Ink.onAccent else Ink.text, fontSize = 13.sp) }
}
