/*
 * Lays out two equal-width actions across the item's full width, sending "guide" or "videos" with
 * a null argument through the shared command holder.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PhoneRemoteNavigationRow(private val command: State<(String, String?) -> Unit>) {
    @Composable
    fun LazyItemScope.Content() {
        // Giving each child weight(1f) splits the width left after the 12.dp gap evenly between
        // the two actions.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The callback stays stable for each holder and reads the current command only when
            // clicked.
            val onGuide = remember(command) { { command.value("guide", null) } }
            RemoteAction("Programme TV", onGuide, Modifier.weight(1f))
            val onVideos = remember(command) { { command.value("videos", null) } }
            RemoteAction("Mes vidéos", onVideos, Modifier.weight(1f))
        }
    }
}
