/*
 * Renders the live-preview flag as a ToggleSetting row inside a lazy list, and writes each change
 * back through vm.settings.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.teltalia.data.Settings

internal class LivePreviewToggleItem(private val settings: Settings, private val vm: AppViewModel) {

    @Composable
    operator fun LazyItemScope.invoke() {
        val preview = settings.preview
        // Keyed on settings, so copy() always starts from the settings shown and not from an older
        // snapshot.
        val onChange = remember(vm, settings) {
            { value: Boolean -> vm.settings(settings.copy(preview = value)); Unit }
        }
        ToggleSetting("Aperçu vidéo Live", "Démarre après une sélection stable de 500 ms", preview, onChange)
    }
}
