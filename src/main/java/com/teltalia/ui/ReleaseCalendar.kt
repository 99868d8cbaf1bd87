/*
 * Shows a horizontally scrolling list of upcoming release announcements read from a repository's
 * state, with a detail dialog for each one. ReleaseCalendarSection collects the repository state,
 * refreshes today's date every 30 seconds and starts a load once for each repository. It then
 * passes these values to ReleaseCalendarContent. That function filters and orders the rows, then
 * shows cards, loading placeholders or an empty-state message. Tapping a card stores it in local
 * state, which opens an AlertDialog whose confirm action either searches or opens a series.
 * ReleaseCard works out the day countdown and draws nothing when daysUntilRelease returns null.
 */
package com.teltalia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.teltalia.data.ReleaseCalendarRepository
import com.teltalia.data.ReleaseCalendarState
import com.teltalia.domain.MediaKind
import com.teltalia.domain.ReleaseAnnouncement
import com.teltalia.domain.daysUntilRelease
import com.teltalia.domain.upcomingReleases
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Affiche le calendrier public des sorties ; la date du jour est réévaluée toutes les 30 secondes.
 *  Rien n'est affiché en mode enfant. */
@Composable
fun ReleaseCalendarSection(
    repository: ReleaseCalendarRepository,
    child: Boolean,
    onSearch: (String, MediaKind) -> Unit,
) {
    // Returning before state is collected and before the LaunchedEffect means child mode never
    // triggers repository.load().
    if (child) return
    val state by repository.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The loop runs in a coroutine tied to the composition and is cancelled when the section
    // leaves. A change of day therefore appears within 30 seconds. Writing an equal LocalDate does
    // not cause recomposition.
    val today by produceState(LocalDate.now()) {
        while (true) {
            delay(30_000)
            value = LocalDate.now()
        }
    }
    // Keyed on the repository, so the load runs once per repository instance, while manual
    // refreshes go through the scope-launched onRefresh below.
    LaunchedEffect(repository) { repository.load() }
    ReleaseCalendarContent(
        state = state,
        today = today,
        onRefresh = { scope.launch { repository.load() } },
        onSearch = onSearch,
    )
}

@Composable
fun ReleaseCalendarContent(
    state: ReleaseCalendarState,
    today: LocalDate,
    onRefresh: () -> Unit,
    onSearch: (String, MediaKind) -> Unit,
    followedOnly: Boolean = false,
    followedCount: Int = 0,
    onManage: (() -> Unit)? = null,
    onOpenSeries: (String) -> Unit = {},
) {
    val uriHandler = LocalUriHandler.current
    // A null value means no dialog is shown. A card tap sets this, and confirm, Close or dismissal
    // clear it.
    var selected by remember { mutableStateOf<ReleaseAnnouncement?>(null) }
    // Recomputed only when the items, today or followedOnly change.
    val rows = remember(state.items, today, followedOnly) {
        // Followed mode drops items whose delta is negative or null, sorts by the date string and
        // keeps the first item per groupId. Example: J-3 and J-40 entries with the same groupId
        // leave only J-3.
        if (followedOnly) {
            state.items
                .filter { daysUntilRelease(it.date, today)?.let { delta -> delta >= 0L } == true }
                .sortedBy { it.date }
                .distinctBy { it.groupId }
        } else {
            upcomingReleases(state.items, today)
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().testTag("release-calendar"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionTitle(
            "Calendrier des sorties",
            if (followedOnly) "Les prochaines saisons de vos séries suivies"
            else "Les 30 prochains jours · séries et épisodes annoncés",
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the label take the leftover width, which pushes the action buttons
            // to the right edge.
            Text(
                if (followedOnly) "$followedCount série(s) suivie(s)"
                else "Calendrier public, indépendant de votre catalogue",
                color = Ink.muted,
                fontSize = 11.sp,
                modifier = Modifier.weight(1f),
            )
            // The "Mes séries" button exists only when a manage callback is supplied.
            onManage?.let {
                Action("Mes séries", it, Modifier.testTag("calendar-manage"))
            }
            // Disabled while state.loading is true, so another refresh cannot be started until the
            // current load finishes.
            Action(if (state.loading) "Actualisation…" else "Actualiser", onRefresh, enabled = !state.loading)
        }
        // The error is shown in addition to any rows, so stale cards stay visible after a failed
        // refresh.
        if (state.error.isNotBlank()) {
            Text(state.error, color = Ink.teal, fontSize = 12.sp, modifier = Modifier.testTag("calendar-error"))
        }

        // Rows take precedence, even while loading. Placeholders appear only when there are no
        // rows and a load is running.
        if (rows.isNotEmpty()) {
            LazyRow(
                contentPadding = PaddingValues(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth().focusRestorer().testTag("calendar-cards"),
            ) {
                // Item ids serve as LazyRow keys, so they must be unique within rows, or the
                // LazyRow fails.
                items(rows, key = { it.id }) { item ->
                    ReleaseCard(item, today, onClick = { selected = item })
                }
            }
        } else if (state.loading) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Two placeholder boxes use the same 156×234 size as a ReleaseCard, so the layout
                // does not jump when cards arrive.
                repeat(2) {
                    Box(
                        Modifier.size(156.dp, 234.dp).clip(RoundedCornerShape(12.dp))
                            .background(Ink.surface).testTag("calendar-loading"),
                    )
                }
            }
        } else {
            // Cases are checked in order. Followed mode with zero followed series is tested before
            // the general followed message.
            Text(
                when {
                    followedOnly && followedCount == 0 ->
                        "Suivez une série depuis sa fiche. Les séries commencées sont suivies automatiquement."
                    followedOnly ->
                        "Aucune prochaine saison datée pour vos séries suivies. Une saison confirmée sans jour précis ne permet pas de calculer J-X. Consultez Mes séries pour vérifier les associations TVmaze."
                    // updatedAt equal to 0 is treated as never having loaded, which is why the
                    // message asks for a connection.
                    state.updatedAt == 0L ->
                        "Le calendrier nécessite une connexion Internet au premier chargement."
                    else -> "Aucune sortie datée reçue pour les 30 prochains jours."
                },
                color = Ink.muted,
                fontSize = 13.sp,
            )
        }
        Text(
            "Dates de diffusion d’origine, susceptibles de changer. Une annonce ne garantit pas sa disponibilité dans votre source IPTV.",
            color = Ink.muted,
            fontSize = 11.sp,
        )
        // clickable comes before padding, so the vertical padding is part of the tappable area of
        // each attribution link.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "Données TVmaze",
                color = Ink.teal,
                fontSize = 11.sp,
                modifier = Modifier
                    .clickable { uriHandler.openUri("https://www.tvmaze.com/") }
                    .padding(vertical = 8.dp),
            )
            Text(
                "CC BY-SA",
                color = Ink.muted,
                fontSize = 11.sp,
                modifier = Modifier
                    .clickable { uriHandler.openUri("https://creativecommons.org/licenses/by-sa/4.0/") }
                    .padding(vertical = 8.dp),
            )
        }
    }

    // The dialog is composed outside the Column, so it is driven only by selected.
    selected?.let { item ->
        AlertDialog(
            onDismissRequest = { selected = null },
            title = { Text(item.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // LocalDate.parse expects an ISO date and throws on any other format. The
                    // month name follows the device's default locale.
                    Text(LocalDate.parse(item.date).format(DateTimeFormatter.ofPattern("dd MMMM yyyy")))
                    if (item.episode.isNotBlank()) Text(item.episode, color = Ink.teal)
                    Text(
                        item.description.ifBlank { "Aucun résumé fourni pour cette annonce." },
                        maxLines = 10,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "Annonce ${item.provider} · disponibilité à vérifier dans votre collection",
                        fontSize = 12.sp,
                    )
                }
            },
            confirmButton = {
                Action(if (followedOnly) "Voir la série" else "Chercher dans ma collection", {
                    // The selection is cleared before the callback, so the dialog closes even if
                    // the callback navigates away.
                    selected = null
                    // Followed mode opens the local series by id, while public mode searches the
                    // collection by title and kind.
                    if (followedOnly) onOpenSeries(item.localSeriesId)
                    else onSearch(item.title, item.kind)
                })
            },
            dismissButton = {
                Row {
                    // The Source button appears only when the announcement has a URL.
                    if (item.url.isNotBlank()) Action("Source", { uriHandler.openUri(item.url) })
                    Action("Fermer", { selected = null })
                }
            },
        )
    }
}

@Composable
fun ReleaseCard(item: ReleaseAnnouncement, today: LocalDate, onClick: () -> Unit) {
    // A null countdown ends the card before anything is composed, so its LazyRow slot stays empty.
    val days = daysUntilRelease(item.date, today) ?: return
    // Updated by onFocusChanged and used to thicken the border and switch it to gold.
    var focused by remember { mutableStateOf(false) }
    // Keyed on the image URL, so a new URL resets the failure flag and is tried again.
    var imageFailed by remember(item.image) { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    Box(
        Modifier.size(156.dp, 234.dp).testTag("release-card-${item.id}")
            .onFocusChanged { focused = it.isFocused }
            .clip(shape).background(Ink.surface)
            .border(if (focused) 3.dp else 1.dp, if (focused) Ink.gold else Ink.line, shape)
            .semantics {
                // Gives screen readers title, episode, date and countdown in one phrase.
                contentDescription = "${item.title}, ${item.episode}, sortie ${item.date}, J-$days"
            }
            .clickable(onClick = onClick),
    ) {
        // A blank URL or a failed load falls back to a text placeholder.
        if (item.image.isNotBlank() && !imageFailed) {
            AsyncImage(
                model = item.image,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                onError = { imageFailed = true },
            )
        } else {
            Column(
                Modifier.align(Alignment.Center).padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // The first two characters of the title, uppercased, serve as a monogram. A
                // one-character title shows just that character.
                Text(item.title.take(2).uppercase(), color = Ink.gold, fontSize = 38.sp)
                Text("Affiche indisponible", color = Ink.muted, fontSize = 10.sp)
            }
        }
        // With three evenly spaced stops, the image stays clear down to the middle, then darkens
        // to 92% black at the bottom so the white text stays readable.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent, Color.Black.copy(alpha = 0.92f))),
            ),
        )
        // The badge always reads "SÉRIE", whatever the item's kind.
        Text(
            "SÉRIE",
            color = Ink.teal,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.TopStart).padding(9.dp)
                .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(4.dp))
                .padding(5.dp),
        )
        // The 42dp bottom padding keeps the title above the countdown badge anchored in the bottom
        // corner.
        Column(
            Modifier.align(Alignment.BottomStart).padding(start = 10.dp, end = 10.dp, bottom = 42.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                item.title,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (item.episode.isNotBlank()) {
                Text(item.episode, color = Color.White.copy(alpha = 0.8f), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // A release today reads "J-0", because only negative deltas are excluded upstream.
        Text(
            "J-$days",
            color = Ink.onAccent,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
            modifier = Modifier.align(Alignment.BottomEnd).padding(9.dp)
                .background(Ink.gold, RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 5.dp)
                .testTag("release-countdown-${item.id}"),
        )
    }
}
