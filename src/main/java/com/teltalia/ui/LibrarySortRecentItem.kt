/*
 * Draws the menu action that sorts by recency and marks it selected while sort equals "recent".
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.teltalia.domain.CatalogueFilters

@Composable
internal fun LazyItemScope.LibrarySortRecentItem(
    onFilters: (CatalogueFilters) -> Unit,
    filters: CatalogueFilters,
    expanded: MutableState<Boolean>,
    sort: String
) {
    Action("Récents", {
        // Sends a copy with sort = "recent", so an active favorites filter stays in place.
        onFilters(filters.copy(sort = "recent"))
        // Clearing expanded after onFilters collapses the caller's open state once the new sort
        // has been sent.
        expanded.value = false
    }, selected = sort == "recent")
}
