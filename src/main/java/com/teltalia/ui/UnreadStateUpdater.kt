/*
 * Stores an app update status and its unread value in the UI state of the matching profile.
 */
package com.teltalia.ui

import com.teltalia.domain.AppUpdateStatus
import kotlinx.coroutines.flow.update

internal class UnreadStateUpdater(private val model: AppViewModel) : suspend (Pair<String, AppUpdateStatus>) -> Unit {
    override suspend fun invoke(pair: Pair<String, AppUpdateStatus>) {
        val (profile, update) = pair
        val unread = model.updates.unread(profile, update.release)
        // Checked inside update, so results for a profile that is no longer current are dropped.
        model._state.update { state ->
            if (state.profile.id == profile) {
                state.copy(appUpdate = update, updateUnread = unread)
            } else {
                state
            }
        }
    }
}
