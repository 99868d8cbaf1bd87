/*
 * Draws the menu action that sorts by rating and sends the updated filters through onFilters.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.teltalia.domain.CatalogueFilters

@Composable
internal fun LazyItemScope.LibrarySortRatingItem(
    onFilters: (CatalogueFilters) -> Unit,
    filters: CatalogueFilters,
    expanded: MutableState<Boolean>,
    sort: String
) {
    // The item is selected only when sort equals "rating" exactly, so a different case or spacing
    // leaves it unselected.
    Action("Note", {
        // Only the sort field changes, and the other filter fields, such as favorite, keep their
        // current values.
        onFilters(filters.copy(sort = "rating"))
        expanded.value = false
    }, selected = sort == "rating")
}
