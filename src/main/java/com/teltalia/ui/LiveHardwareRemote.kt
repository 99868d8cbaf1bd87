/*
 * On devices where isTv() is true, wraps a screen's content so that hardware remote keys tune live
 * channels and change volume, with a short-lived notice drawn over the top-right corner. Digit
 * keys build a channel number of up to three digits, which is confirmed 850 ms after the last
 * digit or when OK/Enter is released, then looked up through RemoteChannels.entries. Channel
 * up/down keys move through the same source with RemoteChannels.step. A pending requested channel
 * takes the place of the engine's current media until playback reaches it, so quick presses keep
 * stepping from the last request. Each key consumed on press is remembered so that its release is
 * consumed as well.
 */
package com.teltalia.ui

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teltalia.domain.Media
import com.teltalia.domain.RemoteChannels
import com.teltalia.player.PlayerEngine
import kotlinx.coroutines.delay

@Composable
fun LiveHardwareRemote(
    s: UiState,
    engine: PlayerEngine,
    onTune: (Media) -> Unit,
    enabled: Boolean = true,
    onNumberTune: (Media) -> Unit = onTune,
    onActivity: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // When isTv() returns false, the content is shown with no key handling and no overlay, and
    // none of the state below is created.
    if (!isTv()) {
        content()
        return
    }
    val context = LocalContext.current
    val audio = remember {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    val playback by engine.state.collectAsState()
    // The live queue is used when it has items, otherwise the full channel list; the same source
    // feeds both number lookup and stepping.
    val source = s.liveQueue.ifEmpty { s.liveChannels }
    val selection = s.liveSelection
    val current = playback.media?.id
    val entries = remember(source, selection, current) {
        RemoteChannels.entries(source, selection, current)
    }
    // The delayed confirm started by the digits effect runs a closure from an earlier composition,
    // and these delegates make it call the latest callbacks.
    val safeTune by rememberUpdatedState(onTune)
    val safeNumberTune by rememberUpdatedState(onNumberTune)
    // A new empty state is created whenever the selection or enabled changes, which drops any
    // half-typed number.
    val digits = remember(selection, enabled) { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val requested = remember(selection) { mutableStateOf<Media?>(null) }
    // A plain set that does not trigger recomposition; it holds key codes whose press was consumed
    // and whose release is still expected.
    val handled = remember { mutableSetOf<Int>() }
    // Event time of the last accepted channel step, used to throttle key repeats.
    val channelTime = remember { mutableLongStateOf(0L) }
    // Player volume to restore on unmute in fixed-volume mode; starts at full volume.
    val previousVolume = remember { mutableFloatStateOf(1f) }

    // Digits are cleared first so the digits effect relaunches with an empty value and does
    // nothing. Typed "007" becomes 7 and matches the entry numbered 7.
    fun confirm() {
        val typed = digits.value
        digits.value = ""
        val target = entries.firstOrNull { it.number == typed.toIntOrNull() }?.media
        if (target == null) {
            notice.value = "Chaîne $typed indisponible dans cette sélection"
        } else {
            requested.value = target
            notice.value = target.title
            safeNumberTune(target)
        }
    }

    // VOLUME_UP and VOLUME_DOWN are matched explicitly; any other code, in practice VOLUME_MUTE,
    // is treated as mute.
    fun volume(keyCode: Int) {
        // With a fixed device volume, the player's own volume is adjusted instead.
        if (audio.isVolumeFixed) {
            val value = engine.player.volume
            // Steps of 0.05 are clamped to 0..1, so 0.97 raised gives 1.0. Mute saves a non-zero
            // volume and sets 0; a second mute restores the saved value.
            val next = when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP ->
                    (value + 0.05f).coerceAtMost(1f)
                KeyEvent.KEYCODE_VOLUME_DOWN ->
                    (value - 0.05f).coerceAtLeast(0f)
                else -> if (value > 0f) {
                    previousVolume.floatValue = value
                    0f
                } else {
                    previousVolume.floatValue
                }
            }
            engine.player.volume = next
            notice.value = "Volume KBE ${(next * 100).toInt()} %"
            return
        }
        val direction = when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> AudioManager.ADJUST_RAISE
            KeyEvent.KEYCODE_VOLUME_DOWN -> AudioManager.ADJUST_LOWER
            else -> AudioManager.ADJUST_TOGGLE_MUTE
        }
        try {
            // Flags of 0 ask the system not to show its own volume panel, so only this notice
            // reports the change.
            audio.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                direction,
                0,
            )
            // The maximum is at least 1 so the division never divides by zero; stream volume 7 of
            // 15 gives 700 / 15 = 46 %.
            val maximum = audio
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                .coerceAtLeast(1)
            val percent = audio.getStreamVolume(
                AudioManager.STREAM_MUSIC,
            ) * 100 / maximum
            notice.value = "Volume $percent %"
        } catch (_: SecurityException) {
            notice.value = "Le volume est géré par le téléviseur."
        }
    }

    // The request is cleared only once playback reports the requested media; until then channel
    // steps continue from the request.
    LaunchedEffect(current) {
        if (requested.value?.id == playback.media?.id) {
            requested.value = null
        }
    }
    // Each new digit relaunches this effect and cancels the previous delay, so confirmation comes
    // 850 ms after the last digit.
    LaunchedEffect(digits.value) {
        if (digits.value.isNotEmpty()) {
            delay(850)
            confirm()
        }
    }
    // The notice disappears 3 s after it last changed; setting the same text again does not
    // restart the timer, because the key is unchanged.
    LaunchedEffect(notice.value) {
        if (notice.value.isNotEmpty()) {
            delay(3_000)
            notice.value = ""
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { event ->
                val native = event.nativeKeyEvent
                // When disabled, every key passes through to the content unhandled.
                if (!enabled) return@onPreviewKeyEvent false
                val keyCode = native.keyCode
                // The release of a key handled on press is consumed too.
                if (
                    native.action ==
                    KeyEvent.ACTION_UP &&
                    handled.remove(keyCode)
                ) {
                    // OK/Enter does nothing on press and confirms on release, so the press and the
                    // release are both consumed.
                    if (digits.value.isNotEmpty() &&
                        keyCode in listOf(
                            KeyEvent.KEYCODE_DPAD_CENTER,
                            KeyEvent.KEYCODE_ENTER,
                            KeyEvent.KEYCODE_NUMPAD_ENTER,
                        )
                    ) {
                        confirm()
                    }
                    return@onPreviewKeyEvent true
                }
                val digit = when (keyCode) {
                    in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 ->
                        keyCode - KeyEvent.KEYCODE_0
                    in KeyEvent.KEYCODE_NUMPAD_0..
                        KeyEvent.KEYCODE_NUMPAD_9 ->
                        keyCode - KeyEvent.KEYCODE_NUMPAD_0
                    else -> null
                }
                // OK/Enter only counts while digits are being typed; otherwise it is left to the
                // content for normal focus navigation.
                val confirm = digits.value.isNotEmpty() &&
                    keyCode in listOf(
                        KeyEvent.KEYCODE_DPAD_CENTER,
                        KeyEvent.KEYCODE_ENTER,
                        KeyEvent.KEYCODE_NUMPAD_ENTER,
                    )
                val supported = digit != null ||
                    confirm ||
                    keyCode in listOf(
                        KeyEvent.KEYCODE_CHANNEL_UP,
                        KeyEvent.KEYCODE_CHANNEL_DOWN,
                        KeyEvent.KEYCODE_VOLUME_UP,
                        KeyEvent.KEYCODE_VOLUME_DOWN,
                        KeyEvent.KEYCODE_VOLUME_MUTE,
                    )
                // Unsupported keys are not consumed. Every supported event that reaches the final
                // line is consumed, including releases that were not recorded.
                if (!supported) return@onPreviewKeyEvent false
                if (native.action == KeyEvent.ACTION_DOWN) {
                    onActivity()
                    handled.add(keyCode)
                    when {
                        // Held digit keys do not repeat, and only the last three digits are kept:
                        // typing 1, 2, 3, 4 leaves "234".
                        digit != null && native.repeatCount == 0 ->
                            digits.value =
                                (digits.value + digit).takeLast(3)
                        confirm -> Unit
                        keyCode == KeyEvent.KEYCODE_CHANNEL_UP ||
                            keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                            // A first press always moves; while the key is held, repeats move only
                            // after 250 ms, about four steps per second.
                            val canMove = native.eventTime -
                                channelTime.longValue >= 250 ||
                                native.repeatCount == 0
                            if (canMove) {
                                channelTime.longValue = native.eventTime
                                digits.value = ""
                                // Stepping starts from the pending request when there is one, so
                                // three fast presses move three channels even before playback
                                // changes.
                                val id =
                                    requested.value?.id
                                        ?: playback.media?.id
                            val moved = RemoteChannels.step(
                                queue = source,
                                currentId = id,
                                delta =
                                    if (
                                        keyCode ==
                                        KeyEvent.KEYCODE_CHANNEL_UP
                                    ) {
                                        1
                                    } else {
                                        -1
                                    },
                            )
                            if (moved == null) {
                                notice.value =
                                    "Aucune chaîne dans cette sélection"
                            } else {
                                requested.value = moved
                                notice.value = moved.title
                                safeTune(moved)
                            }
                            }
                        }
                        else -> if (digit == null) volume(keyCode)
                    }
                }
                true
            },
        contentAlignment = Alignment.Center,
    ) {
        content()
        // Typed digits take priority over the notice: "12" shows "Chaîne 12 · OK pour valider".
        val message = digits.value.takeIf { it.isNotEmpty() }
            ?.let { "Chaîne $it · OK pour valider" } ?: notice.value
        if (message.isNotEmpty()) {
            // The test tag lets UI tests find the overlay whenever a message is shown.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(20.dp)
                    .testTag("hardware-remote-notice"),
                color = Ink.raised,
                contentColor = Ink.text,
                border = BorderStroke(2.dp, Ink.gold),
            ) {
                Text(
                    message,
                    modifier = Modifier.padding(
                        horizontal = 20.dp,
                        vertical = 12.dp,
                    ),
                )
            }
        }
    }
}
