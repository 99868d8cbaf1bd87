/*
 * Renders the phone-sized library screen: a header with the title, the result count and a search
 * toggle, an optional search row, a summary row with the filter toggle, an optional filter panel,
 * and the result grid or an empty state. Two flags decide which parts are open: whether the search
 * row is shown and whether the filter panel is shown. Both are MutableState objects owned by the
 * caller and written here through property delegates. Every query change goes through
 * librarySearch, which calls onQuery and, unless told otherwise, closes the search row and the
 * panel. Filter changes instead pass a modified copy of filters to onFilters.
 */
package com.teltalia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teltalia.domain.CatalogueFilters
import com.teltalia.domain.CatalogueOption
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.categoryHidden
import com.teltalia.domain.favoriteSections
import com.teltalia.domain.isAdult

/**
 * Closes the search row and the filter panel together, so any submitted search also folds the
 * filters away. It hides the keyboard first, then drops focus, then clears both flags.
 */
private fun libraryCollapseSearch(
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    searchExpandedState: MutableState<Boolean>,
    expandedState: MutableState<Boolean>
) {
    // A null controller skips hiding; focus is still cleared and both flags are still reset.
    keyboard?.hide()
    // force = true drops focus even when the focused field would otherwise keep it, so the text
    // field does not stay active after the row disappears.
    focus.clearFocus(force = true)
    searchExpandedState.value = false
    expandedState.value = false
}

// Sends the query; typing passes collapse = false so the search field stays open.
private fun librarySearch(
    selectedKind: MediaKind?,
    state: UiState,
    onQuery: (String, MediaKind?, String) -> Unit,
    expandedState: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    searchExpandedState: MutableState<Boolean>,
    value: String,
    nextKind: MediaKind? = selectedKind,
    category: String = state.category,
    collapse: Boolean = true
) {
    // The defaults keep the current kind (selectedKind) and category (state.category), so a caller
    // passing only a value changes just the text. For example, the "Toutes" chip passes
    // selectedKind and "", which clears only the category.
    onQuery(value, nextKind, category)
    // Collapsing runs after onQuery, so the query is already handed off before focus and the
    // keyboard are released.
    if (collapse) libraryCollapseSearch(keyboard, focus, searchExpandedState, expandedState)
}

/**
 * The receiver supplies maxHeight for sizing the filter panel. kind chooses the headline, whether
 * kind chips appear and whether favorites are grouped. selectedKind is what gets sent with each
 * query and picks the category list.
 */
@Composable
internal fun BoxWithConstraintsScope.LibraryMobile(
    filters: CatalogueFilters,
    state: UiState,
    onFilters: (CatalogueFilters) -> Unit,
    selectedKind: MediaKind?,
    expandedState: MutableState<Boolean>,
    searchExpandedState: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    onQuery: (String, MediaKind?, String) -> Unit,
    list: List<Media>,
    gridState: LazyGridState,
    favorites: Boolean,
    kind: MediaKind?,
    onSelect: (Media) -> Unit,
    onMore: () -> Unit,
    onFacets: () -> Unit,
    sort: String,
) {
    // The panel takes 40% of the available height, capped at 220dp. For example, 400dp gives
    // 160dp, and 800dp gives 320dp, which is capped to 220dp.
    val filtersHeight = minOf(maxHeight * 0.4f, 220.dp)
    // Reads and writes here go straight to the caller's MutableState, so libraryCollapseSearch and
    // the caller see the same values.
    var searchExpanded by searchExpandedState
    var expanded by expandedState
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // When LocalNavigationCorner is positive, the header gets a 44dp minimum height and end
        // padding equal to that corner value; otherwise it has no minimum and no padding.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = if (LocalNavigationCorner.current > 0.dp) 44.dp else 0.dp)
                .padding(end = LocalNavigationCorner.current),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The watchlist title wins over any kind. A null kind shows the search title in the
            // settings language.
            val headline = when {
                filters.watchlist -> "À regarder"
                kind == null -> tr(state.settings.language, "Recherche", "Search", "Búsqueda")
                else -> kindLabel(kind)
            }
            // weight(1f) gives the title only the leftover width, so the count and the toggle are
            // never pushed off the row.
            Text(
                headline,
                color = Ink.text,
                fontSize = 20.sp,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // While browsing the catalogue, the count is state.catalogueTotal rather than the
            // number of items in list, so it can differ from what is currently shown.
            Text(
                if (state.catalogueBrowsing) "${state.catalogueTotal} résultats" else "${list.size} résultats",
                color = Ink.muted,
                fontSize = 11.sp,
            )
            val searchIcon = if (searchExpanded) "▴" else "⌕"
            val searchLabel = if (searchExpanded) "Replier la recherche" else "Déplier la recherche"
            LibraryCompactControl(
                searchIcon,
                searchLabel,
                Modifier.testTag("library-search-toggle"),
                searchExpanded,
            ) {
                // Collapsing goes through libraryCollapseSearch, which also hides the keyboard and
                // closes the filter panel. Expanding only sets the flag.
                if (searchExpanded) {
                    libraryCollapseSearch(keyboard, focus, searchExpandedState, expandedState)
                } else {
                    searchExpanded = true
                }
            }
        }
        if (searchExpanded) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A voice result is submitted at once and closes the search row.
                VoiceSearchAction(state.settings.language) { query ->
                    librarySearch(selectedKind, state, onQuery, expandedState, keyboard, focus, searchExpandedState, query, collapse = true)
                }
                // The field shows state.query rather than local text, so typed characters only
                // appear once onQuery leads the caller to update state.query.
                OutlinedTextField(
                    value = state.query,
                    onValueChange = { text ->
                        librarySearch(selectedKind, state, onQuery, expandedState, keyboard, focus, searchExpandedState, text, collapse = false)
                    },
                    modifier = Modifier.weight(1f).testTag("library-query"),
                    textStyle = LocalTextStyle.current.copy(fontSize = 13.sp),
                    placeholder = { Text(tr(state.settings.language, "Rechercher", "Search", "Buscar")) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(
                        onSearch = {
                            librarySearch(selectedKind, state, onQuery, expandedState, keyboard, focus, searchExpandedState, state.query)
                        }
                    ),
                    singleLine = true,
                )
                // This button and the keyboard's search action both resend state.query with the
                // default collapse, closing the search row and the panel.
                LibraryCompactControl("⌕", "Lancer la recherche", Modifier.testTag("library-search-submit")) {
                    librarySearch(selectedKind, state, onQuery, expandedState, keyboard, focus, searchExpandedState, state.query)
                }
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label's arrow and the accessibility description both follow the panel flag.
            val filterLabel = if (expanded) "Filtres ▴" else "Filtres ▾"
            val filterDescription = if (expanded) "Replier les filtres" else "Déplier les filtres"
            LibraryCompactControl(
                filterLabel,
                filterDescription,
                Modifier.testTag("library-filters-toggle").semantics {
                    // Screen readers hear whether the filters are open or closed, in addition to
                    // the button's description.
                    stateDescription = if (expanded) "Dépliés" else "Repliés"
                },
                expanded,
            ) {
                // onFacets runs only when the panel opens; closing it just flips the flag.
                expanded = !expanded
                if (expanded) onFacets()
            }
            // The query is left out of the summary while the search row is open, since the field
            // already shows it. A blank query also gives null.
            val queryText = state.query.takeIf { it.isNotBlank() && !searchExpanded }
            val kindText = selectedKind?.let { selected -> kindLabel(selected) }
            val categoryText = state.category.takeIf { it.isNotBlank() }
            val favoriteText = if (favorites) "Favoris" else null
            // Any other value, including "all", gives null and is dropped from the summary.
            val watchStateText = when (filters.watchState) {
                "unseen" -> "Non vus"
                "partial" -> "Partiellement vus"
                "watched" -> "Vus"
                else -> null
            }
            val yearFromText = filters.yearFrom?.let { year -> "À partir de $year" }
            val yearToText = filters.yearTo?.let { year -> "Jusqu’à $year" }
            // The genre shows the label of the matching facet option when one exists; otherwise it
            // shows the raw value.
            val genreText = filters.genre.takeIf { it.isNotBlank() }?.let { genre ->
                state.catalogueFacets.genres.firstOrNull { option -> option.value == genre }?.label ?: genre
            }
            val ratingText = filters.minRating?.let { rating -> "Note ≥ $rating" }
            // An unmatched source falls back to a generic text instead of the raw value.
            val sourceText = filters.source.takeIf { it.isNotBlank() }?.let { source ->
                state.catalogueFacets.sources.firstOrNull { option -> option.value == source }?.label ?: "Source choisie"
            }
            // Only "title" and "rating" are named; any other sort value adds nothing to the
            // summary.
            val sortText = when (sort) {
                "title" -> "A → Z"
                "rating" -> "Note"
                else -> null
            }
            // Null parts are dropped and the rest are joined with " · ". For example, query
            // "dune", watchState "unseen" and sort "title" give "⌕ dune · Non vus · A → Z". With
            // nothing set, the summary is empty.
            val summary = listOfNotNull(
                queryText?.let { "⌕ $it" },
                kindText,
                categoryText,
                favoriteText,
                watchStateText,
                yearFromText,
                yearToText,
                genreText,
                ratingText,
                sourceText,
                sortText,
            ).joinToString(" · ")
            Text(
                text = summary,
                color = Ink.muted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .weight(1f)
                    .testTag("library-search-summary")
                    .then(
                        if (state.query.isNotBlank() && !searchExpanded) {
                            // Tapping the summary reopens the search row, but only when a query
                            // exists and the row is closed.
                            Modifier.clickable { searchExpanded = true }
                        } else {
                            Modifier
                        }
                    ),
            )
            // Clearing sends an empty query with the default collapse, keeping the current kind
            // and category.
            if (state.query.isNotBlank() && !searchExpanded) {
                LibraryCompactControl("×", "Effacer la recherche", Modifier.testTag("library-query-clear")) {
                    librarySearch(selectedKind, state, onQuery, expandedState, keyboard, focus, searchExpandedState, "")
                }
            }
        }
        // The reset action appears only when some filter, query or category is set.
        if (filters.active || state.query.isNotBlank() || state.category.isNotBlank()) {
            Action("Tout réinitialiser", {
                // Filters go back to a default CatalogueFilters first. The query and category are
                // then cleared, while selectedKind is kept, and the search row and panel close.
                onFilters(CatalogueFilters())
                librarySearch(selectedKind, state, onQuery, expandedState, keyboard, focus, searchExpandedState, "", selectedKind, "")
            })
        }
        // The panel is capped at filtersHeight and scrolls on its own, so the grid below keeps the
        // rest of the column.
        if (expanded) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = filtersHeight)
                    .verticalScroll(rememberScrollState())
                    .testTag("library-filters-panel"), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start
            ) {
                // The loading notice does not hide the choices below it; they render with whatever
                // facets are present.
                if (state.catalogueFacetsLoading) Text("Lecture des métadonnées locales…", color = Ink.muted)
                CatalogueFilterChoice(
                    "Visionnage",
                    filters.watchState,
                    listOf(
                        CatalogueOption("all", "Tous"),
                        CatalogueOption("unseen", "Non vus"),
                        CatalogueOption("partial", "Partiellement vus"),
                        CatalogueOption("watched", "Vus")
                    ),
                ) { value -> onFilters(filters.copy(watchState = value)) }
                // The leading "" option turns into null through toIntOrNull, which clears the
                // bound. The same list serves both the start and end year.
                val yearOptions = listOf(CatalogueOption("", "Toutes")) + state.catalogueFacets.years
                    .map { year -> CatalogueOption(year.toString(), year.toString()) }
                // A null bound becomes "" through orEmpty, so the "Toutes" option shows as
                // selected.
                CatalogueFilterChoice("Année de début", filters.yearFrom?.toString().orEmpty(), yearOptions) { value -> onFilters(filters.copy(yearFrom = value.toIntOrNull())) }
                CatalogueFilterChoice("Année de fin", filters.yearTo?.toString().orEmpty(), yearOptions) { value -> onFilters(filters.copy(yearTo = value.toIntOrNull())) }
                CatalogueFilterChoice("Genre", filters.genre, listOf(CatalogueOption("", "Tous")) + state.catalogueFacets.genres) { value -> onFilters(filters.copy(genre = value)) }
                val ratingOptions = listOf(CatalogueOption("", "Toutes")) + state.catalogueFacets.ratings.map { rating -> CatalogueOption(rating.toString(), rating.toString()) }
                // Ratings make a round trip as text. For example, a facet of 7.5 becomes "7.5" and
                // is read back as 7.5; "" gives null and clears the minimum.
                CatalogueFilterChoice("Note minimale", filters.minRating?.toString().orEmpty(), ratingOptions) { value -> onFilters(filters.copy(minRating = value.toDoubleOrNull())) }
                CatalogueFilterChoice("Source", filters.source, listOf(CatalogueOption("", "Toutes")) + state.catalogueFacets.sources) { value -> onFilters(filters.copy(source = value)) }
                // Metadata progress appears only once there is something to check. The retry note
                // is added only while retrying is positive.
                if (state.metadata.total > 0) {
                    Text(
                        "Acteurs : ${state.metadata.checked}/${state.metadata.total} fiches examinées${if (state.metadata.retrying > 0) " · serveur à réessayer" else ""}",
                        color = Ink.muted,
                        fontSize = 11.sp
                    )
                }
                Text(
                    "Les acteurs dépendent des informations fournies par la source.",
                    color = Ink.muted,
                    fontSize = 11.sp,
                )

                // Kind chips appear only when the screen is not fixed to a kind. "Tous" passes a
                // null kind and keeps the query and the current category.
                if (kind == null) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        item {
                            Action("Tous", {
                                librarySearch(selectedKind, state, onQuery, expandedState, keyboard, focus, searchExpandedState, state.query, null)
                            })
                        }
                        items(listOf(MediaKind.MOVIE, MediaKind.SERIES, MediaKind.LIVE, MediaKind.EPISODE)) { option ->
                            Action(kindLabel(option), {
                                librarySearch(selectedKind, state, onQuery, expandedState, keyboard, focus, searchExpandedState, state.query, option)
                            })
                        }
                    }
                }

                // "Toutes" clears the category but keeps the query and selectedKind.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item {
                        Action("Toutes", {
                            librarySearch(selectedKind, state, onQuery, expandedState, keyboard, focus, searchExpandedState, state.query, selectedKind, "")
                        })
                    }
                    // With a selected kind, categories come from categoriesByKind and fall back to
                    // state.categories when that kind has no entry; orEmpty turns a missing list
                    // into no chips. Categories hidden for the selected kind are removed. On a
                    // child profile, so is any category that isAdult flags when given an empty
                    // title.
                    items(
                        (if (selectedKind != null) state.categoriesByKind[selectedKind] ?: state.categories else state.categories)
                            .orEmpty()
                            .filter { category ->
                                !(
                                    (selectedKind != null && categoryHidden(
                                        state.hidden,
                                        selectedKind,
                                        category
                                    )) || (state.profile.child && isAdult("", category))
                                    )
                            }
                    ) { category ->
                        Action(category, {
                            // Choosing a category keeps the query and kind, then closes the search
                            // row and the panel.
                            librarySearch(selectedKind, state, onQuery, expandedState, keyboard, focus, searchExpandedState, state.query, selectedKind, category)
                        })
                    }
                }
                LazyRow(
                    contentPadding = PaddingValues(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        // This toggles filters.watchlist and leaves the panel open.
                        Action("À regarder", { onFilters(filters.copy(watchlist = !filters.watchlist)) })
                    }
                    item { LibraryFavoritesFilterItem(onFilters, filters, favorites, expandedState) }
                    // Picking a sort writes it to the filters and closes the panel.
                    item { LibrarySortRecentItem(onFilters, filters, expandedState, sort) }
                    item { LibrarySortTitleItem(onFilters, filters, expandedState, sort) }
                    item { LibrarySortRatingItem(onFilters, filters, expandedState, sort) }
                }
            }
        }
        // The empty message appears only when nothing is shown, nothing more is pending, nothing
        // is loading and there is no error. In any other case the grid is shown, so the spinner or
        // error can appear even with an empty list.
        if (list.isEmpty() && !state.catalogueHasMore && !state.catalogueLoading && state.catalogueError.isBlank()) {
            EmptyState(
                "Aucun résultat",
                "Essayez un autre titre, activez une source ou retirez les filtres. Les contenus verrouillés restent exclus."
            )
        } else {
            // Columns are as many as fit at a minimum of 132dp each. For example, 360dp of width
            // holds two columns (132 + 16 + 132 = 280dp), since three would need 428dp. weight(1f)
            // gives the grid the column's remaining height.
            LazyVerticalGrid(
                GridCells.Adaptive(132.dp),
                Modifier
                    .weight(1f)
                    .focusRestorer()
                    .testTag("library-grid"),
                state = gridState,
                contentPadding = PaddingValues(bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Favorites are grouped only when no kind is fixed. Each section from
                // favoriteSections gets a full-width header keyed by its kind name, followed by
                // its items.
                if (favorites && kind == null) {
                    favoriteSections(list, state.states).forEach { (sectionKind, sectionItems) ->
                        item(
                            key = "favorite-header-${sectionKind.name}",
                            span = { GridItemSpan(maxLineSpan) },
                        ) {
                            LibraryFavoritesSectionTitle(sectionKind)
                        }
                        // Item ids are used as keys, which the lazy grid requires to be unique
                        // across all sections.
                        items(sectionItems, key = { item -> item.id }) { item ->
                            MediaTile(item, state, LibraryMediaClick(onSelect, item))
                        }
                    }
                } else {
                    // Outside grouped favorites, the list is shown in its given order.
                    items(list, key = { item -> item.id }) { item -> MediaTile(item, state, LibraryOtherMediaClick(onSelect, item)) }
                }
                // The loading and error rows come after the tiles and take a full row each.
                if (state.catalogueLoading) item(key = "catalogue-loading", span = { GridItemSpan(maxLineSpan) }) {
                    CircularProgressIndicator()
                }
                // The error row receives onMore.
                if (state.catalogueError.isNotBlank()) item(key = "catalogue-error", span = { GridItemSpan(maxLineSpan) }) { CatalogueError(state, onMore) }
            }
        }
    }
}
