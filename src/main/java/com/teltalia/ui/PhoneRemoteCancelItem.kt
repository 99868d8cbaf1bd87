/*
 * Renders a lazy-list row that sends the "cancelDownload" command, with a null argument, when
 * tapped; the row is always enabled.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class PhoneRemoteCancelItem(private val command: State<(String, String?) -> Unit>) {
    @Composable
    fun LazyItemScope.Content() {
        // Keyed on the holder, not its value, so the lambda reads whatever command is current at
        // click time.
        val onCancel = remember(command) { { command.value("cancelDownload", null) } }
        RemoteActionRow(
            icon = "close",
            title = "Annuler le téléchargement",
            subtitle = "Sur le profil actif de la TV",
            enabled = true,
            onClick = onCancel
        )
    }
}
