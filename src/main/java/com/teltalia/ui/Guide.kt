/*
 * Renders the programme guide for either live or replay channels and hosts the programme detail,
 * reminder and recording dialogs. Guide works out a day window and a timeline from the day offset
 * and the anchor. It builds a ProgrammeViewport from these, and a snapshotFlow over the list
 * layout feeds that viewport the channels near the visible rows. The viewport's rows become
 * programme, loading and error maps for ProgrammeTVScreen, whose callbacks change the day, anchor
 * and presentation. Opening a programme runs a delayed preflight check; a successful schedule
 * bumps scheduleRevision and shows a confirmation dialog.
 */
package com.teltalia.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.teltalia.KbeApp
import com.teltalia.data.ProgrammeViewport
import com.teltalia.data.canReplayProgramme
import com.teltalia.domain.LiveSelection
import com.teltalia.domain.Media
import com.teltalia.domain.Programme
import com.teltalia.domain.SourceKind
import com.teltalia.domain.currentProgramme
import com.teltalia.domain.guidePeriodStart
import com.teltalia.domain.programmePair
import com.teltalia.domain.programmeWindow
import com.teltalia.domain.replayGuideChannels
import com.teltalia.scheduling.RecordingJob
import com.teltalia.scheduling.ScheduledRecordings
import com.teltalia.scheduling.matches
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.collectLatest
import java.time.LocalDate
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Composable screen state lives in local remembered values, while programmes come from the view
 * model through the viewport and recordings through the app's recordingSchedule.
 */
@Composable
fun Guide(s: UiState, vm: AppViewModel, replayOnly: Boolean = false, onPlay: (Media, Boolean) -> Unit, onReplay: (Media, Programme) -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as KbeApp
    var permissionTick by remember { mutableIntStateOf(0) }
    // The settings screen gives back no useful result, so any return bumps permissionTick, which
    // re-runs the remembered exactAvailable query on the next line.
    val alarmPermission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { permissionTick++ }
    // The grant result is ignored, so scheduling goes ahead whether or not notifications are
    // allowed.
    val noticesPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val exactAllowed = remember(permissionTick) { app.recordingSchedule.exactAvailable() }
    val id = s.profile.id
    // Both dialogs are keyed on the profile id, so switching profile closes them.
    var schedulesOpen by remember(id) { mutableStateOf(false) }
    var confirmation by remember(id) { mutableStateOf<RecordingJob?>(null) }
    var scheduleRevision by remember { mutableIntStateOf(0) }
    // scheduleRevision is passed along so that bumping it after an add or a cancel can produce a
    // fresh list.
    val scheduled by rememberRecordingSchedule(s.profile.id, scheduleRevision)
    // The recording margins are in minutes and are shared by every programme opened in the detail
    // dialog.
    var before by remember { mutableIntStateOf(2) }
    var after by remember { mutableIntStateOf(5) }
    // The day offset is relative to today: replay starts on yesterday (-1), live starts on today
    // (0), and the offset resets when the mode changes.
    var day by remember(replayOnly) { mutableIntStateOf(if (replayOnly) -1 else 0) }
    // Holds "cards", "grid" or "list", and it is saveable so it survives a configuration change.
    var presentation by rememberSaveable(replayOnly) { mutableStateOf("cards") }
    val grid = presentation == "grid"
    var anchor by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var refresh by remember { mutableIntStateOf(0) }
    var remindersOpen by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf<Pair<Media, Programme>?>(null) }
    val list = rememberLazyListState()
    // The clock ticks every 30 seconds, which bounds how stale the "already ended" and "currently
    // airing" checks can be.
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(30_000)
            value = System.currentTimeMillis()
        }
    }
    // The bounds are local midnights in epoch milliseconds; for example, day = -1 gives yesterday
    // 00:00 to today 00:00 in the system zone.
    val date = LocalDate.now().plusDays(day.toLong())
    val from = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val to = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val timeline = programmeWindow(anchor, date)
    // The query runs past midnight when the timeline window ends after the selected day.
    val queryTo = maxOf(to, timeline.end)
    // The viewport outlives recompositions, so its loaders read the latest bounds through these states.
    val latestQueryTo by rememberUpdatedState(queryTo)
    val latestTimelineEnd by rememberUpdatedState(timeline.end)
    val liveChannels = s.liveChannels
    val replayChannels = s.replayChannels
    val states = s.states
    val groups = s.groups
    val groupQualities = s.settings.groupQualities
    val liveSelection = s.liveSelection
    // Live mode shows only the first channel of each quality group, while replay mode uses its own
    // filtered list.
    val channels = remember(liveChannels, replayChannels, states, groups, groupQualities, liveSelection, replayOnly) {
        if (replayOnly) replayGuideChannels(replayChannels, liveSelection, states, groups, groupQualities)
        else LiveSelection.groups(liveChannels, liveSelection, groupQualities).map { it.first() }
    }
    val scope = rememberCoroutineScope()
    // The day is not a key itself, but from is derived from it, so changing the day still rebuilds
    // the viewport.
    val viewport = remember(id, liveSelection, from, replayOnly, s.hidden, s.unlocked, s.guideRevision) {
        ProgrammeViewport(
            scope,
            { vm.cachedProgrammes(it, from, latestQueryTo) },
            { channel, rows ->
                // Xtream sources may need a full reload when the cached rows don't cover the visible period.
                when (vm.state.value.sources.firstOrNull { it.id == channel.sourceId }?.kind) {
                    // For Xtream, replay reloads only when nothing is cached. Today reloads when
                    // there is no current programme, no next one, or the latest end falls short of
                    // the timeline end, e.g. rows ending at 22:00 against a 23:00 timeline end.
                    // Other days never reload.
                    SourceKind.XTREAM -> if (replayOnly) rows.isEmpty()
                    else if (day == 0) currentProgramme(rows, System.currentTimeMillis()) == null || programmePair(rows, System.currentTimeMillis()).second == null || rows.maxOfOrNull { item -> item.end }?.let { item -> item >= latestTimelineEnd } != true
                    else false
                    else -> false
                }
            },
            { channel -> vm.programmes(channel, from, latestQueryTo, true, replayOnly) },
        )
    }
    // The effect restarts whenever a new viewport is remembered, so the previous instance's
    // disposer runs when it is replaced or when Guide leaves composition.
    DisposableEffect(viewport) { ViewportDisposer(viewport) }
    val entries by viewport.rows.collectAsState()
    val programmes = entries.mapValues { (_, row) -> row.programmes }
    // A channel with no entry yet counts as loading, because null != false.
    val loading = channels.filter { entries[it.id]?.loading != false }.map { it.id }.toSet()
    val errors = entries.filterValues { it.error }.keys
    // Changing the profile, the selection or the day jumps the list back to the top.
    LaunchedEffect(s.profile.id, s.liveSelection, day) { list.scrollToItem(0) }
    LaunchedEffect(viewport, channels) {
        // Kept across emissions and handed to showRevision each time, so that state survives
        // between visible-range changes.
        val lastRefresh = Ref.IntRef()
        snapshotFlow {
            val indices = list.layoutInfo.visibleItemsInfo.map { it.index }
            val first = (indices.minOrNull() ?: 0).coerceAtLeast(0)
            // The range extends two rows past the last visible one; with no layout yet it assumes
            // rows 0..8. With empty channels, lastIndex is -1, so last < first and the slice is
            // empty.
            val last = ((indices.maxOrNull() ?: 6) + 2).coerceAtMost(channels.lastIndex)
            // now / 30_000 changes once per tick and refresh changes on a manual reload, so either
            // one re-emits even when the visible slice is unchanged; collectLatest cancels any
            // showRevision still running.
            Triple(if (last < first) emptyList() else channels.subList(first, last + 1), now / 30_000 to anchor, refresh)
        }
            .distinctUntilChanged()
            .collectLatest { showRevision(it, lastRefresh, viewport) }
    }
    ProgrammeTVScreen(
        channels, programmes, loading, errors, s.sources, s.liveSelection, groups, groupQualities,
        date, maxOf(now, System.currentTimeMillis()), from, timeline.start, timeline.end, grid,
        list, replayOnly, { value -> day = (day + value).coerceIn(-13, 7) }, {
            day = if (replayOnly) -1 else 0
            anchor = System.currentTimeMillis()
        }, {
            // Only switching into grid re-anchors on the current time; the toggle flips between
            // grid and list, so cards also goes to grid.
            if (!grid) anchor = System.currentTimeMillis()
            presentation = if (grid) "list" else "grid"
        }, { vm.refreshProgrammes(); refresh++ }, { vm.more() }, { vm.selectLive("") }, { channel -> onPlay(channel, false) }, { channel, programme -> detail = channel to programme },
        { remindersOpen = true }, scheduled, s.profile.child.takeUnless { it }?.let { { schedulesOpen = true } }, presentation == "cards",
        { value -> presentation = value },
        { hour, minute -> if (hour < 0) { day = 0; anchor = System.currentTimeMillis() }
            else anchor = guidePeriodStart(date, hour, minute)
        }
    )
    if (schedulesOpen) {
        RecordingScheduleDialog(scheduled, { job ->
            app.recordingSchedule.cancel(job.id, app.workspace.files.id, s.profile.id)
            // Bumped after cancelling so the shown schedule list reloads.
            scheduleRevision++
        }, { schedulesOpen = false })
    }
    // Shown after a successful add with the job's margins; the primary action hands over to the
    // schedule list dialog.
    confirmation?.let { job ->
        AlertDialog(
            onDismissRequest = { confirmation = null },
            confirmButton = {
                Action("Voir les programmations", {
                    confirmation = null
                    schedulesOpen = true
                })
            },
            dismissButton = { Action("Fermer", { confirmation = null }) },
            title = { Text("Enregistrement programmé") },
            text = {
                Text(job.title + "\n" + job.channel + "\n" + recordingDate(job.start) + "\nMarge avant : " + job.before + " min · après : " + job.after + " min\nL’appareil doit rester allumé. Retrouvez cette émission dans Programmations → À venir.")
            }
        )
    }
    if (remindersOpen) {
        ReminderListDialog(s, vm, { channel -> onPlay(channel, false) }, { remindersOpen = false })
    }
    detail?.let { (m, p) ->
        var schedulingError by remember(m.id, p.id, s.profile.id) { mutableStateOf("") }
        var check by remember(m.id, p.id, s.profile.id) { mutableStateOf<ScheduledRecordings.Check?>(null) }
        // Changing a margin restarts this effect and cancels the 250 ms wait, so rapid taps run
        // only the last preflight; check stays null meanwhile, which disables scheduling.
        LaunchedEffect(m.id, p.id, before, after, s.profile.id) {
            check = null
            delay(250)
            check = try {
                app.recordingSchedule.preflight(m, p, s.profile, before, after)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed preflight still yields a Check, carrying one warning and canSchedule =
                // false.
                ScheduledRecordings.Check(listOf("Contrôle préalable indisponible. Réessayez."), false)
            }
        }
        val planned = scheduled.firstOrNull { it.matches(m, p) }
        // The outcome decides whether the primary button plays the replay or switches to live.
        val catchup = canReplayProgramme(m, p, now, s.sources.firstOrNull { it.id == m.sourceId }?.kind == SourceKind.XTREAM)
        AlertDialog(
            onDismissRequest = { detail = null },
            confirmButton = {
                Action(if (catchup) "Lire le replay" else "Regarder le direct", {
                    if (catchup) onReplay(m, p) else onPlay(m, false)
                    detail = null
                }, primary = true)
            },
            dismissButton = { Action("Fermer", { detail = null }) },
            title = { Text(p.title) },
            text = {
                Column(
                    Modifier.heightIn(max = 340.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    val source = s.sources.firstOrNull { it.id == m.sourceId }
                    ProgrammeArtwork(p, m, source, Modifier.fillMaxWidth().height(112.dp))
                    Text(m.title + "\n" + timeLabel(p.start) + " – " + timeLabel(p.end))
                    Text(p.description.ifBlank { "Aucun résumé fourni." })
                    GuideAssociation(s, vm, m)
                    ReminderAction(m, p, vm)
                    if (planned != null) {
                        Text("● Enregistrement prévu · " + recordingDate(planned.start), color = Ink.teal)
                    }
                    // Scheduling controls appear only for non-child profiles, programmes that have
                    // not ended, and programmes not already planned.
                    if (!s.profile.child && p.end > now && planned == null) {
                        Text("Enregistrement en arrière-plan. L’appareil doit rester allumé. Une lecture de la même source reste prioritaire.", color = Ink.muted)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Action("Avant : $before min", {
                                // The margin cycles 0, 2, 5, 10, 15, then back to 0; any other
                                // value also resets to 0.
                                before = when (before) { 0 -> 2; 2 -> 5; 5 -> 10; 10 -> 15; else -> 0 }
                            })
                            Action("Après : $after min", {
                                after = when (after) { 0 -> 2; 2 -> 5; 5 -> 10; 10 -> 15; else -> 0 }
                            })
                        }
                        if (check == null) {
                            Text("Vérification de la source, des horaires et de l’espace…", color = Ink.muted)
                        }
                        check?.warnings?.forEach { warning -> Text(warning, color = Ink.gold) }
                        if (schedulingError.isNotBlank()) {
                            Text(schedulingError, color = Ink.gold)
                        }
                        Action(if (exactAllowed) "Programmer l’enregistrement" else "Autoriser les alarmes précises", {
                            schedulingError = ""
                            // Below API 31 this branch is skipped even when exact alarms are
                            // unavailable, and scheduling falls through to the preflight result.
                            if (!exactAllowed && Build.VERSION.SDK_INT >= 31) {
                                try {
                                    alarmPermission.launch(Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + context.packageName)))
                                } catch (e: Exception) {
                                    schedulingError = "Ce réglage n’est pas proposé par cet appareil. Vérifiez les autorisations d’alarmes dans les paramètres système."
                                }
                            } else if (check?.canSchedule == true) {
                                try {
                                    // The permission request is not awaited; the job is added
                                    // straight away.
                                    if (Build.VERSION.SDK_INT >= 33) {
                                        noticesPermission.launch("android.permission.POST_NOTIFICATIONS")
                                    }
                                    // Any exception from the access check or from add stops
                                    // scheduling and shows its message instead.
                                    vm.requireAccess(m)
                                    confirmation = app.recordingSchedule.add(m, p, s.profile, s.unlocked, before, after)
                                    scheduleRevision++
                                    detail = null
                                } catch (e: Exception) {
                                    schedulingError = e.message ?: "Programmation impossible. Réessayez."
                                }
                            }
                        }, enabled = if (exactAllowed) check?.canSchedule == true else true)
                    }
                    // A past programme whose replay is unavailable gets a note, since the primary
                    // button can then only switch to live.
                    if (!catchup && p.end < now) {
                        Text("Replay non disponible pour ce programme.", color = Ink.muted)
                    }
                }
            }
        )
    }
}
