package com.teltalia.ui

import com.teltalia.domain.Media
import com.teltalia.domain.preferredActiveSources

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

// The page after the current load limit (61 items: one more than a page tells whether more remain)
// plus the ids of the preferred active sources.
internal suspend fun AppViewModel.catalogueWithSources(before: UiState): Pair<List<Media>, Set<String>> {
    // Captured so that activeNow cancels the page load when this coroutine is cancelled.
    val context = coroutineContext
    val items = repo.db.catalogue.page(
        filter = before.filter, query = before.query, category = before.category,
        filters = before.catalogueFilters, profile = before.profile,
        unlocked = before.unlocked, 61,
        offset = before.limit, activeNow = { context.ensureActive() },
    ).items
    // Only preferred active sources count, and they are read separately from the page.
    val activeIds = preferredActiveSources(repo.db.sources()).map { it.id }.toSet()
    return items to activeIds
}
