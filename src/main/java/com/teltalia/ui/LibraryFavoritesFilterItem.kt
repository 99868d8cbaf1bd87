/*
 * Draws a menu action that flips the favorites-only filter and marks it selected while the
 * favorites flag is on.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.teltalia.domain.CatalogueFilters

@Composable
internal fun LazyItemScope.LibraryFavoritesFilterItem(
    onFilters: (CatalogueFilters) -> Unit,
    filters: CatalogueFilters,
    favorites: Boolean,
    expanded: MutableState<Boolean>
) {
    Action("★ Favoris", {
        // The negation makes each click a toggle: with favorites true this sends favorite = false,
        // and the other filter fields keep their values.
        onFilters(filters.copy(favorite = !favorites))
        // Clearing the caller's expanded state here collapses whatever depends on it once the
        // choice is sent.
        expanded.value = false
    }, selected = favorites)
}
