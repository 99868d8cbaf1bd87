/*
 * Renders a lazy-list row that sends the "download" command through the shared holder, enabled
 * only when the state reports canDownload.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class PhoneRemoteDownloadItem(
    private val state: PhoneRemoteState,
    private val command: State<(String, String?) -> Unit>
) {
    @Composable
    fun LazyItemScope.Content() {
        // The enabled flag comes from this read of the state; the click callback does not check
        // canDownload itself.
        val canDownload = state.canDownload
        val onDownload = remember(command) { { command.value("download", null) } }
        RemoteActionRow(
            icon = "download",
            title = "Télécharger sur la TV",
            subtitle = "Le fichier sera dans Mes vidéos sur la TV",
            enabled = canDownload,
            onClick = onDownload
        )
    }
}
