/*
 * Renders the autoplay flag as a ToggleSetting row inside a lazy list, and writes each change back
 * through vm.settings.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.teltalia.data.Settings

internal class AutoplayToggleItem(private val settings: Settings, private val vm: AppViewModel) {

    @Composable
    operator fun LazyItemScope.invoke() {
        val autoplay = settings.autoplay
        // Keyed on settings, so copy() always starts from the settings shown and not from an older
        // snapshot.
        val onChange = remember(vm, settings) {
            { value: Boolean -> vm.settings(settings.copy(autoplay = value)); Unit }
        }
        ToggleSetting("Épisode suivant automatique", "Enchaîne les épisodes disponibles de la même série", autoplay, onChange)
    }
}
