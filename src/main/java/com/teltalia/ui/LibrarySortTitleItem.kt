/*
 * Draws the menu action that sorts by title and marks it selected when sort equals "title".
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.teltalia.domain.CatalogueFilters

@Composable
internal fun LazyItemScope.LibrarySortTitleItem(
    onFilters: (CatalogueFilters) -> Unit,
    filters: CatalogueFilters,
    expanded: MutableState<Boolean>,
    sort: String
) {
    Action("A → Z", {
        // Only the sort key changes to "title" and the other filter values carry over.
        onFilters(filters.copy(sort = "title"))
        // Clearing expanded collapses the caller's open state after the choice is sent.
        expanded.value = false
    }, selected = sort == "title")
}
