/*
 * Renders the media catalogue screen: on TV, a header row of search, type, favourites, sort and
 * reload controls sits above an adaptive grid of title buttons; on other devices, all state goes
 * to LibraryMobile. Library keeps local UI state for the type menu and the search field. It
 * reports the grid scroll position through onPosition, both debounced while scrolling and once on
 * dispose, and requests further pages through onMore as the grid nears its end. Searches and
 * filter changes leave only as callbacks, and the data returns through UiState. A remote-search
 * epoch resets the field, and the small controls below are shared with the filter dialog and the
 * error view.
 */
package com.teltalia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltalia.domain.CatalogueFilters
import com.teltalia.domain.CatalogueOption
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Null, and any kind not listed, falls back to "Tous", which is also the label of the all-kinds
 * entry in the type menu.
 */
internal fun kindLabel(k: MediaKind?): String = when (k) {
    MediaKind.MOVIE -> "Films"
    MediaKind.SERIES -> "Séries"
    MediaKind.EPISODE -> "Épisodes"
    MediaKind.LIVE -> "Chaînes"
    else -> "Tous"
}

/**
 * A non-null kind pins the screen to that kind, otherwise s.filter decides; the opt-in is needed
 * for debounce on the scroll-position flow.
 */
@OptIn(FlowPreview::class)
@Composable
fun Library(
    s: UiState,
    kind: MediaKind?,
    onSelect: (Media) -> Unit,
    onQuery: (String, MediaKind?, String) -> Unit,
    onMore: () -> Unit,
    onFilters: (CatalogueFilters) -> Unit = {},
    onFacets: () -> Unit = {},
    onPosition: (Int, Int) -> Unit = { _, _ -> },
) {
    val filters = s.catalogueFilters
    val favorites = filters.favorite
    val sort = filters.sort
    // Keyed on kind, so changing the pinned kind closes the type menu; the MutableState objects
    // are kept so LibraryMobile can share the same menu and search state.
    val expandedState = remember(kind) { mutableStateOf(false) }
    var expanded by expandedState
    // Saveable across configuration changes; the field starts open only on the unpinned screen
    // with an empty query.
    val searchExpandedState = rememberSaveable(kind) { mutableStateOf(kind == null && s.query.isBlank()) }
    var searchExpanded by searchExpandedState
    // The pinned kind wins, e.g. kind MOVIE with s.filter SERIES gives MOVIE.
    val selectedKind = kind ?: s.filter
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    val remoteSearchEpoch = LocalRemoteSearchEpoch.current
    val remoteSearchEditing = LocalRemoteSearchEditing.current
    val remoteInputs = LocalRemoteInputRouter.current
    val remoteSearchView = LocalView.current

    // Closes both the field and the type menu and drops the keyboard and focus, so a later D-pad
    // press does not land back in the field.
    fun collapseSearch() {
        searchExpanded = false
        expanded = false
        keyboard?.hide()
        focus.clearFocus()
    }

    // Defaults reuse the current kind and category; with submit false only the menu closes and the
    // field stays open.
    fun search(
        query: String,
        type: MediaKind? = selectedKind,
        category: String = s.category,
        submit: Boolean = true,
    ) {
        expanded = false
        if (submit) collapseSearch()
        onQuery(query, type, category)
    }

    // Lets the remote input router route typed text into this screen's search field.
    DisposableEffect(remoteInputs, remoteSearchView) {
        val token = remoteInputs?.registerSearchField(remoteSearchView)
        onDispose { if (token != null) remoteInputs?.removeSearchField(token) }
    }

    // Any new query coming back in state closes the type menu, including the round-trip started by
    // a menu choice.
    LaunchedEffect(s.query) { expanded = false }

    // Epoch 0 means no remote event yet, so the first composition leaves focus alone; each later
    // increment applies remoteSearchEditing to the field and clears focus.
    LaunchedEffect(remoteSearchEpoch) {
        if (remoteSearchEpoch > 0) {
            searchExpanded = remoteSearchEditing
            expanded = false
            keyboard?.hide()
            focus.clearFocus()
        }
    }

    // Only the pinned kind filters locally; the unpinned screen shows every item in s.media.
    val list = s.media.filter { kind == null || it.kind == kind }
    // The saved index and offset are read only when this state is first created.
    val gridState = rememberLazyGridState(s.catalogueScrollIndex, s.catalogueScrollOffset)
    // The collectors below run long, so they read these wrappers to call the latest callbacks
    // without restarting.
    val currentOnMore by rememberUpdatedState(onMore)
    val currentPosition by rememberUpdatedState(onPosition)

    // A new catalogue token means a new result set, so the grid jumps to the stored position,
    // which the remembered state would otherwise ignore.
    LaunchedEffect(s.catalogueToken) {
        gridState.scrollToItem(s.catalogueScrollIndex, s.catalogueScrollOffset)
    }

    // Reports the position 150 ms after scrolling settles; distinctUntilChanged drops repeated
    // pairs, and a token change restarts the collection.
    LaunchedEffect(gridState, s.catalogueToken) {
        snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .debounce(150L)
            .collect { (index, offset) -> currentPosition(index, offset) }
    }

    DisposableEffect(gridState, s.catalogueToken) {
        // Captures the callback in effect when the effect started, so leaving the screen or
        // changing token still reports the final position even if the debounce had not fired.
        val report = onPosition
        onDispose { report(gridState.firstVisibleItemIndex, gridState.firstVisibleItemScrollOffset) }
    }

    // Requests the next page once the last visible item gets close to the end of the grid.
    LaunchedEffect(
        gridState,
        s.catalogueToken,
        s.limit,
        s.catalogueLoading,
        s.catalogueHasMore,
        s.catalogueError,
        list.size,
    ) {
        // No request while there are no more pages, a load is running, the last load failed, or
        // the loaded page belongs to an older token; each of these is a key, so the effect
        // restarts when it changes.
        if (!s.catalogueHasMore || s.catalogueLoading || s.catalogueError.isNotBlank() ||
            s.catalogueLoadedToken != s.catalogueToken
        ) return@LaunchedEffect
        // Near the end means the list is empty or the last visible index is within max(12, twice
        // the visible count) of the total, which includes the "Plus" cell. Example: 60 items and
        // 10 visible give a margin of 20, so onMore fires once the last visible index reaches 40.
        // distinctUntilChanged fires it once per transition, and a larger list.size restarts the
        // effect.
        snapshotFlow {
            val layout = gridState.layoutInfo
            list.isEmpty() ||
                (layout.visibleItemsInfo.lastOrNull()?.index ?: -1) >=
                layout.totalItemsCount - maxOf(12, layout.visibleItemsInfo.size * 2)
        }
            .distinctUntilChanged()
            .collect { nearEnd -> if (nearEnd) currentOnMore() }
    }

    // The values are what filters.sort holds; the labels are only displayed.
    val sortOptions = listOf(
        CatalogueOption("recent", "Récents"),
        CatalogueOption("title", "A → Z"),
        CatalogueOption("rating", "Note"),
    )

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .padding(horizontal = if (isTv()) 24.dp else 16.dp)
            .testTag("library-screen")
    ) {
        // Columns are at least 180 dp wide above 600 dp of width and 140 dp otherwise.
        val columns = GridCells.Adaptive(if (maxWidth > 600.dp) 180.dp else 140.dp)
        // Away from TV the full layout (poster grid, filter panel, summary, voice search) is used.
        if (!isTv()) {
            // The shared state objects are passed so that menu and search state stay the same on
            // both layouts.
            LibraryMobile(filters, s, onFilters, selectedKind, expandedState, searchExpandedState, keyboard, focus, onQuery, list, gridState, favorites, kind, onSelect, onMore, onFacets, sort)
            return@BoxWithConstraints
        }
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (searchExpanded) {
                    // A local draft reset whenever the query in state changes; typing sends
                    // nothing until the search action.
                    var input by remember(s.query) { mutableStateOf(s.query) }
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        singleLine = true,
                        placeholder = { Text("Rechercher un film, une série, une chaîne…") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { search(input) }),
                        modifier = Modifier.weight(1f),
                    )
                    LibraryCompactControl("×", "Fermer la recherche", onClick = { collapseSearch() })
                } else {
                    LibraryCompactControl("⌕", "Rechercher", onClick = { searchExpanded = true })
                }
                // The Box anchors the dropdown to the type control.
                Box {
                    LibraryCompactControl(
                        kindLabel(selectedKind),
                        "Type",
                        selected = expanded,
                        onClick = { expanded = !expanded },
                    )
                    // The menu lists null first and then every MediaKind; choosing one reruns the
                    // current query with that type and also collapses the search field.
                    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        (listOf<MediaKind?>(null) + MediaKind.entries).forEach { option ->
                            DropdownMenuItem(
                                text = { Text(kindLabel(option)) },
                                onClick = { search(s.query, type = option) },
                            )
                        }
                    }
                }
                // Flips only the favourite flag on a copy of the current filters.
                LibraryCompactControl(
                    "★",
                    "Favoris",
                    selected = favorites,
                    onClick = { onFilters(filters.copy(favorite = !favorites)) },
                )
                CatalogueFilterChoice("Tri", sort, sortOptions) { onFilters(filters.copy(sort = it)) }
                LibraryCompactControl("↻", "Recharger", onClick = onFacets)
            }
            LazyVerticalGrid(
                columns = columns,
                state = gridState,
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(list) { media ->
                    LibraryCompactControl(media.title, media.title, Modifier.fillMaxWidth()) { onSelect(media) }
                }
                // The full-width cell lets the user request the next page by hand as well; its
                // label switches to "Chargement…" while a load runs.
                if (s.catalogueHasMore) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Action(if (s.catalogueLoading) "Chargement…" else "Plus", onMore)
                    }
                }
            }
        }
    }
}

/**
 * Focus is tracked locally. Focus or selection switches to the raised background and gold colour,
 * and only focus thickens the border from 1 dp to 4 dp. clip comes before background so the fill
 * follows the rounded shape, and padding comes after clickable so the whole box takes clicks.
 */
@Composable
internal fun LibraryCompactControl(
    text: String,
    description: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = modifier
            .heightIn(min = if (isTv()) 48.dp else 36.dp)
            .widthIn(min = 36.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(if (focused || selected) Ink.raised else Ink.surface)
            .border(if (focused) 4.dp else 1.dp, if (focused || selected) Ink.gold else Ink.line, shape)
            .semantics { contentDescription = description }
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = if (focused || selected) Ink.gold else Ink.text, fontSize = 12.sp, maxLines = 1) }
}

@Composable
internal fun CatalogueFilterChoice(
    label: String,
    value: String,
    options: List<CatalogueOption>,
    onSelect: (String) -> Unit,
) {
    // Keyed on label, so the dialog closes if the same composable is reused for another filter.
    var open by remember(label) { mutableStateOf(false) }
    // Falls back to the raw value when no option matches it, e.g. a sort value missing from the
    // options.
    val selected = options.firstOrNull { it.value == value }?.label ?: value
    Action("$label : $selected", { open = true })
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { Action("Fermer", { open = false }) },
            title = { Text(label) },
            text = {
                LazyColumn(
                    Modifier.heightIn(max = 280.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keys by option value, so duplicate values in options would break the list.
                    items(options, key = { it.value }) { option ->
                        LibraryCompactControl(
                            option.label,
                            option.label,
                            Modifier.fillMaxWidth(),
                            selected = option.value == value,
                        ) {
                            // The dialog closes before the choice is passed on.
                            open = false
                            onSelect(option.value)
                        }
                    }
                }
            },
        )
    }
}

/** The catalogue page that failed: its message and a retry of the page load. */
@Composable
internal fun CatalogueError(s: UiState, onRetry: () -> Unit) {
    // Shows s.catalogueError as given without checking it is blank, so the caller decides when
    // this appears.
    Column(Modifier.fillMaxWidth().testTag("catalogue-error"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(s.catalogueError, color = Ink.teal, fontSize = 12.sp)
        Action("Réessayer", onRetry)
    }
}
