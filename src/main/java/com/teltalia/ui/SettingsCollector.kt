/*
 * Receives each settings value from a flow and copies it into the view model state. When the
 * selected profile changes, it relocks and clears the state tied to that profile before reloading.
 */
package com.teltalia.ui

import com.teltalia.data.Settings
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SettingsCollector(private val model: AppViewModel) : FlowCollector<Settings> {
    override suspend fun emit(settings: Settings) {
        val old = model._state.value
        // Equal settings are skipped, so a repeated emission causes no state update and no reload.
        if (settings == old.settings) return
        val profileChanged = settings.profile != old.settings.profile
        // Settings is always replaced. On a profile switch, each profile-tied field goes back to
        // its empty or default value; otherwise the current value is kept.
        model._state.update {
            it.copy(
                settings = settings,
                unlocked = if (profileChanged) false else it.unlocked,
                catalogueFilters = if (profileChanged) com.teltalia.domain.CatalogueFilters() else it.catalogueFilters,
                catalogueScrollIndex = if (profileChanged) 0 else it.catalogueScrollIndex,
                catalogueScrollOffset = if (profileChanged) 0 else it.catalogueScrollOffset,
                suggestions = if (profileChanged) emptyList() else it.suggestions,
                follows = if (profileChanged) emptyMap() else it.follows,
                liveSelection = if (profileChanged) "builtin:french-channels" else it.liveSelection,
                liveChannels = if (profileChanged) emptyList() else it.liveChannels,
                followedSeries = if (profileChanged) emptyList() else it.followedSeries,
                notifications = if (profileChanged) emptyList() else it.notifications,
                updateUnread = if (profileChanged) false else it.updateUnread,
                replayChannels = if (profileChanged) emptyList() else it.replayChannels,
                replayAvailable = if (profileChanged) false else it.replayAvailable,
                featured = if (profileChanged) null else it.featured,
                ready = if (profileChanged) false else it.ready,
            )
        }
        // Compared against the settings read before the update. Only a profile switch or a change
        // in newest triggers a reload; other changes only update state.
        if (profileChanged || settings.newest != old.settings.newest) model.reload()
    }
}
