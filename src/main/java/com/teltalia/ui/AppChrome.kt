/*
 * Builds the app's outer frame around each screen and switches its layout by aspect ratio.
 * AppChrome measures its space; when wider than tall it shows a side rail of tabs and floats the
 * menu button over the content's top-right corner, otherwise it shows a top bar with search and
 * menu plus a bottom tab row. Both layouts build their tabs from navigationTabs and draw each one
 * through NavigationChoice. Both menu placements read and write one shared expanded flag. Tabs,
 * the search action and menu items report a route string to onNavigate, except the profiles item,
 * which calls onProfiles.
 */
package com.teltalia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltalia.R
import com.teltalia.domain.SourceKind
import com.teltalia.domain.preferredActiveSources

/**
 * Space that screen content should keep clear in its top-right corner. It is 56.dp in landscape,
 * where the menu button floats over the content, and 0.dp in portrait or when nothing provides a
 * value.
 */
val LocalNavigationCorner = staticCompositionLocalOf { 0.dp }

/**
 * Pairs of route and label, in display order. The route is also used as the lazy-list key and in
 * the "nav-" test tag, so routes must stay unique. "Live TV" is the same in every language.
 */
private fun navigationTabs(language: String): List<Pair<String, String>> = listOf(
    "home" to tr(language, "Accueil", "Home", "Inicio"),
    "live" to "Live TV",
    "movies" to tr(language, "Films", "Movies", "Películas"),
    "series" to tr(language, "Séries", "Series", "Series"),
    "videos" to tr(language, "Mes vidéos", "My videos", "Mis vídeos")
)

/**
 * selected is compared by equality with each tab route, so a route such as "search" that is not a
 * tab highlights no tab.
 */
@Composable
fun AppChrome(
    s: UiState,
    selected: String,
    onNavigate: (String) -> Unit,
    onProfiles: () -> Unit,
    menuRequest: Int = 0,
    content: @Composable () -> Unit
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The orientation is decided only by the measured box. For example, a 900x600 dp window
        // counts as landscape even on a phone.
        val landscape = maxWidth > maxHeight
        val tv = isTv()
        // The one menu state is shared by the portrait and landscape anchors, so the open or
        // closed state carries over between them while the composition survives.
        var menuExpanded by remember { mutableStateOf(false) }
        // An external request (e.g. from a remote) opens the menu
        LaunchedEffect(menuRequest) { if (menuRequest > 0) menuExpanded = true }
        // Rebuilt on every recomposition, so a language change in settings relabels the tabs at
        // once.
        val tabs = navigationTabs(s.settings.language)
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            if (landscape) {
                // A lazy column lets the rail scroll when a short landscape screen cannot fit the
                // logo and all five tabs.
                LazyColumn(
                    Modifier
                        .width(if (tv) 104.dp else 80.dp)
                        .fillMaxHeight()
                        .background(Ink.surface)
                        .padding(horizontal = 6.dp)
                        .testTag("app-sidebar"),
                    contentPadding = PaddingValues(vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    item { sidebarBrand(tv) }
                    items(tabs, key = { it.first }) { tab -> sidebarTab(tab, selected, onNavigate, tv) }
                }
            }
            // weight(1f) gives this column whatever width the rail leaves: all of it in portrait,
            // and the width minus 80 or 104 dp in landscape.
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            if (!landscape) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .padding(horizontal = 12.dp)
                        .testTag("app-topbar"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(painter = painterResource(R.drawable.brand_logo), contentDescription = "KBE Stream", modifier = Modifier.size(28.dp))
                    Text("KBE STREAM", Modifier.weight(1f), color = Ink.muted, fontSize = 12.sp)
                    // Search sits in the top bar only in portrait. In landscape, the menu adds its
                    // own search item instead.
                    Action("⌕", { onNavigate("search") }, Modifier.testTag("app-search").semantics { contentDescription = "Recherche" })
                    MenuAnchor(s, menuExpanded, { menuExpanded = it }, false, onNavigate, onProfiles)
                }
            }
            // The banner appears if any source chosen by preferredActiveSources is a demo source,
            // even when real sources are active next to it.
            if (preferredActiveSources(s.sources).any { it.kind == SourceKind.DEMO }) {
                Text(
                    "DÉMONSTRATION · Catalogue fictif et vidéo locale de test",
                    Modifier
                        .fillMaxWidth()
                        .background(Ink.surface)
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    color = Ink.teal,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // weight(1f) lets the content take the height left over after the top bar, the banner
            // and the bottom row.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The content is drawn before the floating anchor, so in landscape the menu button
                // is drawn on top of it.
                CompositionLocalProvider(LocalNavigationCorner provides if (landscape) 56.dp else 0.dp, content = content)
                if (landscape) {
                    Box(Modifier.align(Alignment.TopEnd).padding(8.dp), contentAlignment = Alignment.TopStart) {
                        MenuAnchor(s, menuExpanded, { menuExpanded = it }, true, onNavigate, onProfiles)
                    }
                }
            }
            if (!landscape) {
                Row(
                    Modifier.fillMaxWidth().height(58.dp).background(Ink.surface).testTag("app-bottom-nav"),
                    horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top
                ) {
                    // Each tab is weighted equally, so the five tabs split the 58 dp tall row
                    // evenly.
                    for ((route, label) in tabs) {
                        NavigationChoice(
                            label = label,
                            selected = selected == route,
                            onClick = { onNavigate(route) },
                            modifier = Modifier.weight(1f).fillMaxHeight().testTag("nav-$route")
                        )
                    }
                }
            }
            }
        }
    }
}

/**
 * Colours follow a priority. Focus wins over selection, which wins over the idle look. So a
 * focused, selected tab shows the gold fill, not the raised one.
 */
@Composable
internal fun NavigationChoice(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // Kept locally and updated only through onFocusChanged, so it reflects focus from the keyboard
    // or remote, not touch.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // clip comes before background, so the fill follows the rounded shape. onFocusChanged sits
    // before clickable, so it sees the focus of the clickable's focus target.
    Box(
        modifier = modifier
            .clip(shape)
            .background(when {
                focused -> Ink.gold
                selected -> Ink.raised
                else -> Ink.surface
            })
            .border(
                if (focused) 4.dp else 1.dp,
                when {
                    focused -> Ink.text
                    selected -> Ink.gold
                    else -> Ink.surface
                },
                shape
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 3.dp),
        contentAlignment = Alignment.Center
    ) {
        // Labels longer than 14 characters drop 2 sp. For example, "Mes vidéos" has 10 characters
        // and gets 12 sp on a phone or 14 sp on TV, while a 15-character label gets 10 or 12 sp.
        Text(
            label,
            color = when {
                focused -> Ink.onAccent
                selected -> Ink.gold
                else -> Ink.muted
            },
            fontSize = if (label.length > 14) { if (isTv()) 12.sp else 10.sp } else { if (isTv()) 14.sp else 12.sp },
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The landscape flag here only controls whether a search item is added. Every item closes the menu
 * before it triggers its action.
 */
@Composable
private fun MenuAnchor(
    state: UiState,
    expanded: Boolean,
    onExpanded: (Boolean) -> Unit,
    landscape: Boolean,
    onNavigate: (String) -> Unit,
    onProfiles: () -> Unit
) {
    // The count is notifications plus one for an unread update. For example, 3 notifications with
    // an unread update gives 4, and 0 with none hides the badge.
    val unread = state.notifications.size + if (state.updateUnread) 1 else 0
    Box(contentAlignment = Alignment.TopStart) {
        Action("☰", { onExpanded(!expanded) }, Modifier.testTag("app-menu").semantics { contentDescription = "Menu" })
        // While the menu is open, the button's badge is hidden. The same count appears instead as
        // the trailing icon of the notifications item.
        if (!expanded && unread > 0) {
            NotificationBadge(unread, Modifier.align(Alignment.TopEnd))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { onExpanded(false) }, containerColor = Ink.surface) {
            // RemoteInputHost is given a callback that closes the menu.
            RemoteInputHost({ onExpanded(false) })
            DropdownMenuItem(
                text = { notificationsItemText() },
                onClick = { onExpanded(false); onNavigate("notifications") },
                trailingIcon = { notificationsBadge(unread) },
                modifier = Modifier.testTag("app-menu-notifications")
            )
            // With a known release, the item leads to the download route, and otherwise to a
            // check. It is disabled while a check or download is running, so neither can be
            // started twice from here.
            DropdownMenuItem(
                text = { updateItemText(state) },
                onClick = { onExpanded(false); onNavigate(if (state.appUpdate.release != null) "download-update" else "check-update") },
                enabled = !state.appUpdate.downloading && !state.appUpdate.checking,
                modifier = Modifier.testTag("app-menu-update")
            )
            if (landscape) {
                DropdownMenuItem(
                    text = { searchItemText() },
                    onClick = { onExpanded(false); onNavigate("search") },
                    modifier = Modifier.testTag("app-menu-search")
                )
            }
            // Child profiles get no account, sources or devices entries. Profiles and settings
            // stay available to them.
            if (!state.profile.child) DropdownMenuItem(
                text = { accountItemText() }, onClick = { onExpanded(false); onNavigate("account") }
            )
            if (!state.profile.child) DropdownMenuItem(
                text = { sourcesItemText() }, onClick = { onExpanded(false); onNavigate("sources") },
                modifier = Modifier.testTag("app-menu-sources")
            )
            DropdownMenuItem(
                text = { profilesItemText() }, onClick = { onExpanded(false); onProfiles() },
                modifier = Modifier.testTag("app-menu-profiles")
            )
            DropdownMenuItem(
                text = { settingsItemText() }, onClick = { onExpanded(false); onNavigate("settings") },
                modifier = Modifier.testTag("app-menu-settings")
            )
            if (!state.profile.child) DropdownMenuItem(
                text = { devicesItemText() }, onClick = { onExpanded(false); onNavigate("devices") }
            )
        }
    }
}

@Composable
private fun sidebarBrand(tv: Boolean) {
    Image(painterResource(R.drawable.brand_logo), "KBE Stream", Modifier.padding(vertical = 8.dp).size(if (tv) 44.dp else 36.dp))
}

@Composable
private fun sidebarTab(tab: Pair<String, String>, selected: String, onNavigate: (String) -> Unit, tv: Boolean) {
    // The test tags match the bottom-row tabs, so the same "nav-" tag finds a tab in either
    // orientation.
    NavigationChoice(tab.second, selected == tab.first, { onNavigate(tab.first) }, Modifier.fillMaxWidth().height(if (tv) 64.dp else 56.dp).testTag("nav-${tab.first}"))
}

@Composable private fun notificationsItemText() = Text("Notifications")

@Composable private fun notificationsBadge(count: Int) = NotificationBadge(count)

/**
 * Label states are checked in order: checking, then downloading, then an available release, then
 * idle. For example, a download at progress 42 reads "Téléchargement de la mise à jour (42 %)"
 * even when a release is also set.
 */
@Composable
private fun updateItemText(state: UiState) = Text(
    when {
        state.appUpdate.checking -> "Recherche de mise à jour…"
        state.appUpdate.downloading -> "Téléchargement de la mise à jour (${state.appUpdate.progress} %)"
        state.appUpdate.release != null -> "Installer la version ${state.appUpdate.release?.version}"
        else -> "Rechercher une mise à jour"
    }
)

@Composable private fun searchItemText() = Text("Rechercher")

@Composable private fun accountItemText() = Text("Compte")

@Composable private fun sourcesItemText() = Text("Sources")

@Composable private fun profilesItemText() = Text("Profils")

@Composable private fun settingsItemText() = Text("Réglages")

@Composable private fun devicesItemText() = Text("Appareils")
