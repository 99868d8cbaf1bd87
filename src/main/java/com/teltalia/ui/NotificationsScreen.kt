/*
 * Renders the notifications page: a header, an optional app-update card and one row per new-season
 * notice, plus a count badge for use elsewhere. When the screen enters for a profile, it takes a
 * snapshot of the notification list and reports every id in it through onRead. It reports an
 * unread update's version through onReadUpdate. Both snapshots are remembered per profile id, so
 * later changes to s.notifications or s.updateUnread do not clear them until the profile id
 * changes. Tapping a row looks its media up in the app database off the main thread, then hands
 * the result to onOpen.
 */
package com.teltalia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltalia.domain.Media
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import com.teltalia.KbeApp
import com.teltalia.data.Settings
import com.teltalia.domain.AppRelease
import com.teltalia.domain.SeasonNotification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Notifications list page. Marks all visible notifications, and an unread app
 * update, as read on open.
 */
@Composable
fun NotificationsScreen(
    s: UiState,
    onRead: (profileId: String, ids: Set<String>) -> Unit,
    onOpen: (Media) -> Unit,
    onReadUpdate: (profileId: String, version: String) -> Unit = { _, _ -> },
    onDownloadUpdate: () -> Unit = {},
) {
    // Captured once per profile id, so items added to or removed from s.notifications afterwards
    // are not shown until the profile changes.
    val notifications = remember(s.profile.id) { s.notifications }
    // Keeps the update block visible after it has been marked read, until the profile changes.
    var updateRelease by remember(s.profile.id) {
        // The initial value is the release only while it is unread, so an update already marked
        // read never produces the card.
        mutableStateOf(s.appUpdate.release.let { if (s.updateUnread) it else null })
    }
    // Keyed only on the profile, so this fires once per profile with the whole snapshot; an empty
    // list still calls onRead with an empty set.
    LaunchedEffect(s.profile.id) { onRead(s.profile.id, notifications.map { it.id }.toSet()) }
    // Also keyed on version and unread flag, so a newer release, or the flag turning true again,
    // reruns this block and replaces the card's release.
    LaunchedEffect(s.profile.id, s.appUpdate.release?.version, s.updateUnread) {
        val release = s.appUpdate.release
        // When the flag goes false nothing is assigned, so updateRelease keeps the last release
        // and the card stays.
        if (s.updateUnread && release != null) {
            updateRelease = release
            onReadUpdate(s.profile.id, release.version)
        }
    }
    LazyColumn(
        Modifier.fillMaxSize().testTag("notifications-page"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Notifications", fontSize = 22.sp) }
        item { Text("New seasons and app updates", fontSize = 13.sp) }
        updateRelease?.let { release ->
            item {
                NotificationsScreenUpdateContent(
                    release = release,
                    uiSettings = s.settings,
                    onDownload = onDownloadUpdate,
                )
            }
        }
        // The empty-state line appears only when both the snapshot and the update card are absent.
        if (notifications.isEmpty() && updateRelease == null) {
            item { Text("No notifications yet.") }
        }
        // Items are keyed by id, and LazyColumn requires those keys to be unique within the list.
        items(notifications, key = { it.id }) { n -> NotificationRow(n, s.settings, onOpen) }
    }
}

/**
 * Count badge; shows "99+" above 99 and nothing when the count is zero or less.
 */
@Composable
fun NotificationBadge(count: Int, modifier: Modifier = Modifier) {
    if (count <= 0) return
    Box(
        modifier.background(Ink.gold, RoundedCornerShape(20.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp)
            .testTag("notification-badge"),
        contentAlignment = Alignment.Center,
    ) {
        // For example, a count of 150 shows "99+", while 99 shows "99".
        Text(if (count > 99) "99+" else count.toString(), color = Ink.onAccent, fontSize = 11.sp)
    }
}

/** The app update block: version, size and the download button. */
@Composable
internal fun NotificationsScreenUpdateContent(release: AppRelease, uiSettings: Settings, onDownload: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Ink.raised, RoundedCornerShape(12.dp)).padding(16.dp).testTag("notification-update"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(tr(uiSettings.language, "Mise à jour disponible", "Update available", "Actualización disponible"), color = Ink.text, fontSize = 17.sp)
        Text("Version ${release.version} · ${recordingSize(release.size)}", color = Ink.muted, fontSize = 13.sp)
        Action(tr(uiSettings.language, "Télécharger et installer", "Download and install", "Descargar e instalar"), onDownload, primary = true)
    }
}

/** One new-season notice; opening it looks the series up and hands it to onOpen. */
@Composable
internal fun NotificationRow(n: SeasonNotification, uiSettings: Settings, onOpen: (Media) -> Unit) {
    // The cast throws if the application object is not a KbeApp.
    val app = LocalContext.current.applicationContext as KbeApp
    // This scope belongs to the row's composition, so a lookup still running when the row leaves
    // is cancelled and onOpen is not called.
    val scope = rememberCoroutineScope()
    Row(
        Modifier.fillMaxWidth().testTag("notification-row"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a blank image the poster is omitted, and the weighted text column takes the freed
        // width.
        if (n.image.isNotBlank()) AsyncImage(n.image, null, Modifier.size(48.dp, 72.dp), contentScale = ContentScale.Crop)
        Column(Modifier.weight(1f)) {
            Text(n.title, color = Ink.text, fontSize = 15.sp)
            Text(tr(uiSettings.language, "Saison ${n.season} · ${n.date}", "Season ${n.season} · ${n.date}", "Temporada ${n.season} · ${n.date}"), color = Ink.muted, fontSize = 12.sp)
        }
        // The database read runs on Dispatchers.IO and then returns to the scope's own dispatcher
        // before onOpen runs; a null result makes the tap do nothing.
        Action(tr(uiSettings.language, "Voir", "Open", "Ver"), { scope.launch { withContext(Dispatchers.IO) { app.database.media(n.mediaId) }?.let(onOpen) } })
    }
}
