/*
 * Shows a non-child profile a calendar of the next season of each followed series, plus dialogs to
 * manage the follow list and link each series to a TVmaze show. FollowedCalendarSection narrows
 * the profile's followed series to targets, asks the repository to load them, and builds one
 * release for each loaded record that has a show. The "Séries suivies" dialog lists the same
 * targets as cards, and a series without a show opens MatchSeriesDialog. That dialog searches the
 * repository by title and passes the chosen show to FollowedMatchAction, together with the
 * section's own manage and matching state holders.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltalia.data.CalendarFailure
import com.teltalia.data.FollowedCalendarRepository
import com.teltalia.data.ReleaseCalendarState
import com.teltalia.domain.Media
import com.teltalia.domain.TvmazeShow
import com.teltalia.domain.canAccess
import com.teltalia.domain.nextSeasonRelease
import com.teltalia.domain.preferredActiveSources
import com.teltalia.domain.seriesLookupTitle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun FollowedCalendarSection(
    repository: FollowedCalendarRepository, ui: UiState,
    onFollow: (Media) -> Unit, onOpen: (Media) -> Unit
) {
    // Child profiles get no section, and the return comes before any state or effect is set up, so
    // nothing is loaded for them.
    if (ui.profile.child) return
    val state by repository.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed by profile id, so switching profiles resets the open dialog; the holder itself is kept
    // because FollowedMatchAction receives it.
    val manageState = remember(ui.profile.id) { mutableStateOf(false) }
    var manage by manageState
    val matchingState = remember(ui.profile.id) { mutableStateOf<Media?>(null) }
    var matching by matchingState
    // Re-read every 30 seconds while shown, so releases and the calendar's day move over at most
    // about 30 seconds after midnight.
    val today by produceState(LocalDate.now()) { while (true) { delay(30_000); value = LocalDate.now() } }
    // Only ids of the sources returned by preferredActiveSources count, so a followed series from
    // any other source is left out of both the calendar and the list.
    val activeSources = preferredActiveSources(ui.sources).map { it.id }.toSet()
    val targets = ui.followedSeries.filter { item ->
        ui.follows[item.id]?.following == true && item.sourceId in activeSources &&
            canAccess(item, ui.profile, ui.unlocked, ui.hidden)
    }
    // The keys restart the load when the set of target ids changes and when matching changes;
    // loading is skipped while a match is open and runs again once matching is back to null.
    LaunchedEffect(repository, ui.profile.id, targets.map { it.id }, matching?.id) {
        if (matching == null) repository.load(targets)
    }
    // A target drops out of the calendar while its record is not loaded, has no show, or
    // nextSeasonRelease finds no date.
    val releases = targets.mapNotNull { media ->
        val record = state.records[media.id] ?: return@mapNotNull null
        val show = record.show ?: return@mapNotNull null
        nextSeasonRelease(media, show, record.seasons, today)
    }
    Column {
        // Shows loading while either the repository or the followed list is loading; the refresh
        // callback forces a reload, and an id not among the targets opens nothing.
        ReleaseCalendarContent(
            ReleaseCalendarState(releases, state.loading || ui.followedLoading, state.error),
            today, { scope.launch { repository.load(targets, force = true) } }, { _, _ -> },
            true, targets.size, { manage = true }, { id -> targets.firstOrNull { it.id == id }?.let(onOpen) })
        Text("Titres suivis recherchés auprès de TVmaze · aucun identifiant IPTV transmis.",
            color = Ink.muted, fontSize = 11.sp)
    }
    if (manage) AlertDialog(
        onDismissRequest = { manage = false },
        confirmButton = { Action("Fermer", { manage = false }) },
        title = { Text("Séries suivies") },
        text = {
            if (targets.isEmpty()) Text("Ouvrez une série puis choisissez Suivre. Le suivi est indépendant des favoris et propre à ce profil.")
            else LazyColumn(Modifier.heightIn(max = 440.dp).testTag("followed-series-list"),
                verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Keyed by media id so each card keeps its place when a series is unfollowed.
                items(targets, key = { it.id }) { media ->
                    val record = state.records[media.id]
                    val show = record?.show
                    Card(media,
                        Modifier.fillMaxWidth(),
                        subtitle = show?.title ?: "Association requise",
                        details = when {
                            // With no record or no show the card asks for an association;
                            // otherwise the release date string is parsed and shown as the day,
                            // the full French month name and the year.
                            record == null || show == null ->
                                "Choisissez la fiche TVmaze qui correspond. L'association ne quitte pas l'appareil."
                            else ->
                                nextSeasonRelease(media, show, record.seasons, today)?.let {
                                    "${it.episode} prévue le ${LocalDate.parse(it.date).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH))}"
                                } ?: "Date de saison suivante non communiquée par TVmaze"
                        },
                        timestamp = false,
                        action = { if (show == null) Action("Choisir", { manage = false; matching = media }) else Action("Ne plus suivre", { onFollow(media) }) }
                    )
                }
            }
        })
    matching?.let { media ->
        MatchSeriesDialog(repository, media, { matching = null; manage = true }) { show ->
            scope.launch {
                // Closes the match dialog and reopens the list only after association succeeds,
                // then reloads the series. Any other failure leaves the match dialog open.
                try {
                    FollowedMatchAction(repository, media, show, matchingState, manageState).run()
                } catch (error: CancellationException) {
                    // Rethrown so that cancelling the scope, as when the section leaves the
                    // screen, still stops the coroutine instead of being swallowed by the catch
                    // below.
                    throw error
                } catch (_: Exception) {
                    // On failure the match dialog stays open.
                }
            }
        }
    }
}

@Composable
private fun MatchSeriesDialog(
    repository: FollowedCalendarRepository, media: Media,
    onClose: () -> Unit, onChoose: (TvmazeShow) -> Unit
) {
    // Query, results and error reset when another series is matched; the query starts from the
    // title cleaned by seriesLookupTitle.
    var query by remember(media.id) { mutableStateOf(seriesLookupTitle(media.title)) }
    var rows by remember(media.id) { mutableStateOf<List<TvmazeShow>>(emptyList()) }
    var error by remember(media.id) { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var requested by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val searchJob = remember { mutableStateOf<Job?>(null) }
    fun search() {
        if (query.isBlank()) return
        // The previous search is cancelled so an older request cannot overwrite the rows of a
        // newer one.
        searchJob.value?.cancel()
        searchJob.value = scope.launch {
            // Old rows and error are cleared before the request, and requested allows the
            // no-result message once a search has run.
            loading = true; error = ""; requested = true; rows = emptyList()
            try { rows = repository.search(query) }
            catch (error: CancellationException) { throw error }
            catch (exception: Exception) { error = (exception as? CalendarFailure)?.message ?: "Recherche TVmaze indisponible." }
            finally { loading = false }
        }
    }
    // Searches once when the dialog opens for this series; a blank starting query does nothing.
    LaunchedEffect(media.id) { search() }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { Action("Fermer", onClose) },
        title = { Text("Associer une fiche TVmaze") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(query, { query = it }, Modifier.testTag("follow-match-query"),
                    label = { Text("Titre de la série") }, singleLine = true)
                // Disabled during a search and for a blank query, so search is only started by
                // hand with text present.
                Action(if (loading) "Recherche…" else "Rechercher", ::search, enabled = !loading && query.isNotBlank())
                if (error.isNotBlank()) Text(error, color = Ink.teal)
                // Shown only after a finished search that returned no rows and no error.
                if (requested && !loading && error.isBlank() && rows.isEmpty()) Text("Aucune série trouvée. Essayez son titre original.")
                LazyColumn(Modifier.heightIn(max = 280.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Rows are keyed by TVmaze show id, and each row gets the whole list, its
                    // index and the choose callback.
                    itemsIndexed(rows, key = { _, show -> show.id }) { index, _ ->
                        with(MatchSeriesItemContent(rows, onChoose)) { Content(index) }
                    }
                }
            }
        })
}

/** One followed series in the "Séries suivies" list: its title, what TVmaze says of it, and one action. */
@Composable
private fun Card(media: Media, modifier: Modifier = Modifier, subtitle: String, details: String, timestamp: Boolean, action: @Composable () -> Unit) {
    // The test tag carries the media id, so each card can be found on its own.
    Row(modifier.testTag("followed-card-${media.id}"), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the text column all the remaining width, which keeps the action at the
        // end of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(media.title, color = Ink.text)
            Text(subtitle, color = Ink.teal, fontSize = 12.sp)
            Text(details, color = Ink.muted, fontSize = 12.sp)
            // When asked for, the date the title was added to the collection.
            if (timestamp && media.added > 0) Text(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH).format(java.time.Instant.ofEpochMilli(media.added).atZone(java.time.ZoneId.systemDefault())), color = Ink.muted, fontSize = 11.sp)
        }
        // The action slot shows whichever button the caller passes, such as "Choisir" or "Ne plus
        // suivre" in the follow list.
        action()
    }
}
