/*
 * Builds suggestions for a UI snapshot from media whose source is a preferred active source and
 * which the snapshot's profile, unlock and hidden state allow. Discovery results form the
 * catalogue, and the 150 most recently updated playback states become history.
 * Recommendations.rank scores them with a limit of 6 and a per-kind limit of 3.
 */
package com.teltalia.ui

import com.teltalia.domain.Media
import com.teltalia.domain.Recommendations
import com.teltalia.domain.Suggestion
import com.teltalia.domain.canAccess
import com.teltalia.domain.preferredActiveSources
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

suspend fun suggestionsForSnapshot(snapshot: UiState, viewModel: AppViewModel, context: Media?): List<Suggestion> {
    val visibleSourceIds = preferredActiveSources(snapshot.sources).map { it.id }.toSet()
    val candidates = viewModel.repo.db.discovery().filter { it.sourceId in visibleSourceIds && canAccess(it, snapshot.profile, snapshot.unlocked, snapshot.hidden) }
    val candidatesById = candidates.associateBy { it.id }
    // Prefer already loaded candidates, fall back to the database for the rest
    val visits = snapshot.states.values.sortedWith(UpdatedAtDescending()).take(150)
        .mapNotNull { candidatesById[it.mediaId] ?: viewModel.repo.db.media(it.mediaId) }
        .filter { it.sourceId in visibleSourceIds && canAccess(it, snapshot.profile, snapshot.unlocked, snapshot.hidden) }
    // Lets the ranking stop early once this coroutine is cancelled
    val rankingJob = coroutineContext[Job]
    // Each ranked result is re-read from the database and checked again, so a suggestion whose
    // media has vanished or now fails the source or access check is dropped, and the rest carry
    // fresh media.
    return Recommendations.rank(
        catalogue = candidates,
        states = snapshot.states,
        context = context,
        history = visits,
        limit = 6,
        perKindLimit = 3,
    ) { rankingJob?.ensureActive() }
        .mapNotNull { suggestion -> viewModel.repo.db.media(suggestion.media.id)?.takeIf { it.sourceId in visibleSourceIds && canAccess(it, snapshot.profile, snapshot.unlocked, snapshot.hidden) }?.let { suggestion.copy(media = it) } }
}
