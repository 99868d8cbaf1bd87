/*
 * Shows a grid section heading that joins the favorites label with kindLabel's text for the given
 * kind.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.teltalia.domain.MediaKind

@Composable
internal fun LazyGridItemScope.LibraryFavoritesSectionTitle(type: MediaKind) {
    SectionTitle("Favoris · ${kindLabel(type)}")
}
