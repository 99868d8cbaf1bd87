/*
 * Lays out two side-by-side buttons in a lazy-list item, sending "mute" or "stop" with a null
 * argument through the shared command holder.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PhoneRemoteControlRow(private val command: State<(String, String?) -> Unit>) {
    @Composable
    fun LazyItemScope.Content() {
        Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Remembering per holder keeps the same callback across recompositions, and
            // command.value is read only on click, so a replaced lambda is still used.
            val onMute = remember(command) { { command.value("mute", null) } }
            RemoteButton("mute", "Couper ou rétablir le son", onMute)
            val onStop = remember(command) { { command.value("stop", null) } }
            RemoteButton("stop", "Arrêter la lecture", onStop)
        }
    }
}
