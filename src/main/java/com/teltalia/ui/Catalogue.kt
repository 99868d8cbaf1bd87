/*
 * Renders the home catalogue as Jetpack Compose screens made of rows of poster tiles. Home turns
 * UiState into a LazyColumn by walking the section order from homeOrder, skipping ids listed in
 * homeHidden, and emitting keyed items for each section. Rows go through MediaRow or ContinueRow,
 * which lay MediaTile cards in a LazyRow, and each tile draws its picture with Artwork. Watch
 * state, favourites and series progress are read from UiState maps keyed by media id, and every
 * callback is passed down unchanged from Home.
 */
package com.teltalia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.teltalia.data.JellyfinClient
import com.teltalia.domain.artworkUrl
import com.teltalia.domain.ContinueEntry
import com.teltalia.domain.filmIdentity
import com.teltalia.domain.homeHidden
import com.teltalia.domain.homeOrder
import com.teltalia.domain.favoriteSections
import com.teltalia.domain.suggestionSections
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Source
import com.teltalia.domain.SourceKind
import java.net.URI
import java.security.MessageDigest
import java.util.Locale

/**
 * Draws one media picture in one of three ways. A URL starting with "demo:" maps to a local
 * drawable, any other non-blank URL is fetched with Coil, and a blank URL falls back to a gradient
 * box showing the first two letters of the title.
 */
@Composable
fun Artwork(m: Media, modifier: Modifier = Modifier, wide: Boolean = false, source: Source? = null) {
    // Wide mode prefers the backdrop and falls back to the poster when the backdrop is blank.
    // Narrow mode uses only the poster, so an item with no poster shows the placeholder even if it
    // has a backdrop.
    val url = if (wide) m.backdrop.ifBlank { m.poster } else m.poster
    if (url.startsWith("demo:")) {
        Image(painterResource(demoDrawable(url, wide)), m.title, modifier, contentScale = ContentScale.Crop)
    } else if (url.isNotBlank()) {
        val context = LocalContext.current
        val device = LocalDevicePerformance.current
        // The request is rebuilt only when one of these keys changes, so recompositions neither
        // recompute the hash nor recreate the Jellyfin headers.
        val request = remember(context, url, wide, source, device) {
            val actual = artworkUrl(url, wide, device.light)
            // Jellyfin headers are attached only when the image URL's authority (host and port)
            // equals that of the source's configured server. A malformed URL makes URI throw,
            // runCatching turns that into false, and the image then loads with no headers. For
            // example, artwork served from a different host gets none.
            val headers = if (source?.kind == SourceKind.JELLYFIN &&
                runCatching { URI(actual).authority == URI(source.config.url).authority }.getOrDefault(false)
            ) JellyfinClient().headers(source) else emptyMap()
            // Cache key derived from the source id, the URL and the request headers
            val encoded = MessageDigest.getInstance("SHA-256")
                .digest((source?.id.orEmpty() + "|" + actual + "|" + headers.toSortedMap().toString()).toByteArray())
                .joinToString("") { "%02x".format(it) }
            ImageRequest.Builder(context)
                .data(actual)
                .crossfade(if (device.light) 0 else 100)
                .apply {
                    // On light devices decoding is capped at 640x360 for wide images and 240x360
                    // for posters, and the crossfade drops from 100 ms to 0.
                    if (device.light) size(if (wide) 640 else 240, 360)
                    // One hex digest serves as both the memory and the disk cache key. Headers are
                    // sorted before hashing so map order cannot change the key. The same URL
                    // reached through two sources, or with different headers, is cached as
                    // separate entries.
                    memoryCacheKey(encoded).diskCacheKey(encoded)
                    headers.forEach { (name, value) -> addHeader(name, value) }
                }
                .build()
        }
        // The Ink.surface background shows through wherever the image has not been drawn, such as
        // while it is loading.
        AsyncImage(
            model = request,
            contentDescription = m.title,
            contentScale = ContentScale.Crop,
            modifier = modifier.background(Ink.surface),
        )
    } else {
        // For example, the title "dune" shows "DU". Locale.ROOT keeps the uppercasing independent
        // of the device language.
        Box(modifier.background(Brush.linearGradient(listOf(Ink.raised, Ink.background))), contentAlignment = Alignment.Center) {
            Text(m.title.take(2).uppercase(Locale.ROOT), color = Ink.gold, fontSize = 34.sp, fontWeight = FontWeight.Light)
        }
    }
}

/**
 * Builds one poster card. Focus is tracked locally, and a focused card gets a 4 dp accent-coloured
 * border instead of the 1 dp line. Badges overlay the artwork, while the title and optional series
 * progress sit below it.
 */
@Composable
fun MediaTile(
    m: Media,
    s: UiState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    hidePartialBadge: Boolean = false,
) {
    var focused by remember { mutableStateOf(false) }
    // The state is null when the item has no stored entry; every badge below treats null as
    // unwatched and not a favourite.
    val state = s.states[m.id]
    val style = LocalVisualStyle.current
    Column(
        modifier
            .width(style.posterWidth.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(style.corner.dp))
            .border(if (focused) 4.dp else 1.dp, if (focused) LocalAccent.current else Ink.line, RoundedCornerShape(style.corner.dp))
            .clickable(onClick = onClick),
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f)) {
            // The source is looked up by id so Artwork can decide on Jellyfin headers; when
            // nothing matches, null is passed and the image loads without headers.
            Artwork(m, Modifier.fillMaxSize(), source = s.sources.firstOrNull { it.id == m.sourceId })
            if (m.sourceId == "kbe-demo-v1") Text("DÉMO", Modifier.align(Alignment.TopStart).padding(6.dp)
                .background(Ink.background.copy(alpha = .9f), RoundedCornerShape(4.dp)).padding(4.dp), color = Ink.teal, fontSize = 8.sp, fontWeight = FontWeight.Bold)
            // Live items never get a watch badge. A watched item shows "✓ Vu" even when
            // hidePartialBadge is set; that flag only suppresses "Partiellement vu", which
            // otherwise appears for any positive saved position.
            if (m.kind != MediaKind.LIVE && (state?.watched == true || (!hidePartialBadge && (state?.positionMs ?: 0L) > 0))) {
                Text(
                    if (state?.watched == true) "✓ Vu" else "Partiellement vu",
                    Modifier.align(Alignment.BottomStart).padding(6.dp)
                        .background(Ink.background.copy(alpha = .9f), RoundedCornerShape(4.dp)).padding(4.dp),
                    color = Ink.teal, fontSize = 10.sp,
                )
            }
            if (state?.favorite == true) Text("★", Modifier.align(Alignment.TopEnd).padding(6.dp), color = Ink.gold)
            // A positive duration is required, which avoids dividing by zero. A watched item shows
            // a full bar; otherwise position over duration is clamped to 0..1, so 30000 of 120000
            // ms gives 0.25. The remembered lambda is replaced only when the state object changes.
            if (state != null && state.durationMs > 0) {
                LinearProgressIndicator(
                    progress = remember<() -> Float>(state) { { if (state.watched) 1f else (state.positionMs.toFloat() / state.durationMs).coerceIn(0f, 1f) } },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(3.dp),
                    color = Ink.teal, trackColor = Ink.raised,
                )
            }
        }
        // Setting both minLines and maxLines to 2 gives every tile the same text height, so the
        // cards in a row line up.
        Text(m.title, Modifier.padding(10.dp), color = Ink.text, fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 2, minLines = 2)
        // Progress is shown only when total is positive, so a zero total hides the line. For
        // example, seen 3 and total 10 prints "3 / 10 épisodes disponibles vus".
        val progress = s.seriesProgress[m.id]?.takeIf { it.total > 0 }
        progress?.let {
            Text(
                "${it.seen} / ${it.total} épisodes disponibles vus",
                Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                color = Ink.muted,
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Returns without emitting anything for an empty list, so callers can add a row item
 * unconditionally. Only the first 40 items are shown. Items are keyed by media id, so ids must be
 * unique within the list, or LazyRow rejects the duplicate key.
 */
@Composable
fun MediaRow(title: String, list: List<Media>, s: UiState, onSelect: (Media) -> Unit) {
    if (list.isEmpty()) return
    Column {
        SectionTitle(title)
        val style = LocalVisualStyle.current.gap.dp
        // focusRestorer sends focus back to the previously focused tile when focus re-enters the
        // row.
        LazyRow(Modifier.fillMaxWidth().focusRestorer(), contentPadding = PaddingValues(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(style)) {
            items(list.take(40), key = { it.id }) { media -> MediaTile(media, s, { onSelect(media) }) }
        }
    }
}

@Composable
fun Home(
    s: UiState,
    onSelect: (Media) -> Unit,
    onPlay: (Media) -> Unit,
    onFavorite: (Media) -> Unit,
    onSources: () -> Unit,
    onRemoveContinue: (ContinueEntry) -> Unit,
    calendar: @Composable () -> Unit = {},
    onRetrySources: () -> Unit = onSources,
    onWatchlist: () -> Unit = {},
    onCustomize: () -> Unit = {},
) {
    // Movies are deduplicated by filmIdentity, which keeps the first occurrence in s.media, and
    // then sorted newest-added first. Series keep the order of s.media. Both lists are recomputed
    // only when s.media changes.
    val movies = remember(s.media) { s.media.filter { it.kind == MediaKind.MOVIE }.distinctBy(::filmIdentity).sortedByDescending(Media::added) }
    val series = remember(s.media) { s.media.filter { it.kind == MediaKind.SERIES } }
    // The featured item falls back from s.featured to the first movie or series with a backdrop,
    // then to any movie or series. It is null only when s.featured is null and both lists are
    // empty, which the catalogue state at the end checks.
    val featured = s.featured ?: (movies + series).firstOrNull { it.backdrop.isNotBlank() } ?: (movies + series).firstOrNull()
    LazyColumn(Modifier.fillMaxSize().testTag("home-list"), contentPadding = PaddingValues(bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The customise action always comes first, whatever the section order.
        item(key = "home-customize") { Action("Personnaliser l’accueil", onCustomize, Modifier.testTag("home-customize")) }
        // Sections appear in the order homeOrder returns, and hidden ids are skipped. An id that
        // matches no branch of the when adds nothing.
        val order = homeOrder(s.settings.homeOrder); val hidden = homeHidden(s.settings.homeHidden)
        order.filterNot { it.id in hidden }.forEach { section ->
            when (section.id) {
                "featured" -> item(key = "featured") { FeaturedItemContent(featured, onSources, s, onSelect, onPlay, onFavorite)(this) }
                "continue-series" -> {
                    // Continue entries are split by the kind of their playback item: episodes feed
                    // this row and movies feed the next one. Entries of any other kind appear in
                    // neither row, and an empty list adds no item.
                    val entries = s.continuing.filter { it.playback.kind == MediaKind.EPISODE }
                    if (entries.isNotEmpty()) item(key = "continue-series") { ContinueRow(section.title, entries, s, onPlay, onRemoveContinue) }
                }
                "continue-movies" -> {
                    val entries = s.continuing.filter { it.playback.kind == MediaKind.MOVIE }
                    if (entries.isNotEmpty()) item(key = "continue-movies") { ContinueRow(section.title, entries, s, onPlay, onRemoveContinue) }
                }
                "release-calendar" -> item(key = "release-calendar") { calendar() }
                "movies" -> item(key = "movies") { MediaRow(section.title, movies, s, onSelect) }
                "series" -> item(key = "series") { MediaRow(section.title, series, s, onSelect) }
                "watchlist" -> item(key = "watchlist") { Action(section.title, onWatchlist, Modifier.testTag("home-watchlist")) }
                "suggestions" -> {
                    // Each suggestion group becomes its own row, keyed by kind, and every row
                    // reuses the section title. The hint text appears only when there are no
                    // groups but the library holds at least one movie or series.
                    val groups = suggestionSections(s.suggestions)
                    groups.forEach { (kind, entries) ->
                        item(key = "suggestions-${kind.name}") { MediaRow(section.title, entries.map { it.media }, s, onSelect) }
                    }
                    if (groups.isEmpty() && (movies.isNotEmpty() || series.isNotEmpty())) item(key = "suggestions-empty") {
                        Text("Ajoutez quelques films et séries pour recevoir des suggestions locales fiables.", Modifier.padding(18.dp), color = Ink.muted)
                    }
                }
                "favorites" -> favoriteSections(s.media, s.states).forEach { (kind, entries) ->
                    item(key = "favorites-${kind.name}") { MediaRow(section.title, entries, s, onSelect) }
                }
            }
        }
        // The connect-sources prompt appears when every source is DEMO, including when there are
        // no sources at all.
        if (s.sources.none { it.kind != SourceKind.DEMO }) item(key = "sources") { EmptyState("Connecter vos sources", "Ajoutez une source légale ou M3U depuis les paramètres.", "Configurer une source", onSources) }
        // This state needs both no featured item and at least one active non-demo source whose id
        // is in missingCatalogues.
        if (featured == null && s.sources.any { it.kind != SourceKind.DEMO && it.active && it.id in s.missingCatalogues }) {
            item(key = "source-catalogue-state") { EmptyState("Catalogue indisponible", "Ajoutez une bibliothèque Jellyfin, Stremio ou une playlist M3U pour afficher des contenus.", "Modifier les sources", onRetrySources) }
        }
    }
}

/**
 * Tiles are keyed and drawn from entry.display, but tapping plays entry.playback, so the shown
 * tile and the played item can be different Media. At most 40 entries are shown, and an empty list
 * emits nothing.
 */
@Composable
fun ContinueRow(title: String, entries: List<ContinueEntry>, s: UiState, onPlay: (Media) -> Unit, onRemove: (ContinueEntry) -> Unit) {
    if (entries.isEmpty()) return
    Column {
        SectionTitle(title)
        val gap = LocalVisualStyle.current.gap.dp
        LazyRow(Modifier.fillMaxWidth().focusRestorer(), contentPadding = PaddingValues(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(gap)) {
            items(entries.take(40), key = { it.display.id }) { entry ->
                Column {
                    MediaTile(entry.display, s, { onPlay(entry.playback) })
                    // The remove button sits under each tile as its own focus target; its test tag
                    // embeds the display id, so each button can be found individually.
                    Action("Retirer", { onRemove(entry) }, Modifier.testTag("continue-remove-${entry.display.id}"))
                }
            }
        }
    }
}
