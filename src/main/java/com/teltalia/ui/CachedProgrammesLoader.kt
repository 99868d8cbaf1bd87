/*
 * Reads stored programmes for the given channels between from and to, for the profile in the
 * model's current state.
 */
package com.teltalia.ui

import com.teltalia.domain.Media
import com.teltalia.domain.Programme
import kotlinx.coroutines.CoroutineScope

internal class CachedProgrammesLoader(
    private val channels: List<Media>,
    private val model: AppViewModel,
    private val from: Long,
    private val to: Long,
) : suspend (CoroutineScope) -> Map<String, List<Programme>> {
    override suspend fun invoke(scope: CoroutineScope): Map<String, List<Programme>> {
        // Every channel goes through requireAccess before any query runs.
        channels.forEach { model.requireAccess(it) }
        return model.repo.db.programmes(channels, from, to, model._state.value.profile.id)
    }
}
