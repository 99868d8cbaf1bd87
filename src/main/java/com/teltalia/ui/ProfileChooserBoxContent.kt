/*
 * Draws the profile picker, which doubles as the profile manager: a brand header with a close
 * action, a title and status line, a vertically scrolling grid of profile tiles, and actions for
 * the account and for manage mode. The number of columns and the tile size come from the available
 * width. The profile list is cut into rows of that many tiles. On TV, one shared FocusRequester
 * goes only to the active profile's tile, and an effect scrolls to that tile's row and focuses it.
 * While busy is true, a progress bar shows and the tiles, the add card and the manage toggle are
 * disabled.
 */
package com.teltalia.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltalia.R
import com.teltalia.domain.Profile
import com.teltalia.openAccount

/**
 * Each per-profile callback is wrapped in a lambda that captures its tile's profile. The manage
 * flag switches the titles, puts tiles into editing mode and reveals the add card.
 */
@Composable
internal fun ProfileChooserBox(
    s: UiState,
    manage: Boolean,
    busy: Boolean,
    onEdit: (Profile) -> Unit,
    onChoose: (Profile) -> Unit,
    onAvatar: (Profile) -> Unit,
    onAdd: () -> Unit,
    showAccount: Boolean,
    onManage: () -> Unit,
    onClose: () -> Unit
) {
    BoxWithConstraints {
        val tv = isTv()
        // Width breakpoints: a maxWidth of 1200dp gives 5 columns, 800dp gives 4 and 400dp gives
        // 2.
        val columns = when {
            maxWidth >= 1000.dp -> 5
            maxWidth >= 650.dp -> 4
            else -> 2
        }
        // On TV the tile size is fixed at 132dp whatever the width; elsewhere a 700dp width gives
        // 126dp.
        val tile = if (tv) 132.dp else if (maxWidth >= 650.dp) 126.dp else 108.dp
        val profileListState = rememberLazyListState()
        val selectedFocus = remember { FocusRequester() }
        // The effect is keyed on the active profile id, the manage flag and the column count,
        // because the row holding the active tile moves when the column count changes.
        LaunchedEffect(s.profile.id, manage, columns) {
            // On TV, bring the active profile's row into view and give it focus
            if (tv) {
                // If the active profile is not in the list, indexOfFirst returns -1, which is
                // clamped to 0 so the first row is used.
                val selected = s.profiles.indexOfFirst { it.id == s.profile.id }.coerceAtLeast(0)
                // Each lazy item is a whole row, so the row index is the profile index divided by
                // the column count; index 6 with 4 columns scrolls to row 1.
                profileListState.scrollToItem(selected / columns)
                // requestFocus can throw when no composed tile holds the requester, for example
                // when the active profile is missing from the list; that failure is swallowed.
                runCatching { selectedFocus.requestFocus() }
            }
        }
        
        Column(Modifier.fillMaxSize().padding(horizontal = if (tv) 40.dp else 20.dp, vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Image(
                    painter = painterResource(R.drawable.brand_logo),
                    contentDescription = "KBE Stream",
                    modifier = Modifier
                        .size(34.dp),
                )
                Text("KBE STREAM", color = Ink.gold, fontSize = 13.sp, letterSpacing = 3.sp)
                Spacer(Modifier.weight(1f))
                Action("Fermer", onClose, Modifier.testTag("profiles-close"))
            }
            Spacer(Modifier.height(if (tv) 24.dp else 8.dp))
            Text(if (manage) "Gérer les profils" else "Qui regarde ?", color = Ink.text, fontSize = if (tv) 36.sp else 28.sp, fontWeight = FontWeight.Light)
            Text(if (busy) "Ouverture de votre espace…" else if (manage) "Personnalisez votre nom, votre avatar et votre thème." else "Choisissez votre espace.", color = Ink.muted, fontSize = 13.sp)
            if (s.message.isNotEmpty()) Text(s.message, color = Ink.gold, fontSize = 12.sp)
            if (busy) LinearProgressIndicator(Modifier.widthIn(max = 400.dp).fillMaxWidth(), color = Ink.gold)
            LazyColumn(
                modifier = Modifier.weight(1f).testTag("profiles-list").widthIn(max = 1100.dp).fillMaxWidth(),
                state = profileListState,
                contentPadding = PaddingValues(vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
            ) {
                // One list row per chunk of `columns` profiles
                itemsIndexed(s.profiles.chunked(columns)) { _, row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally)) {
                        // The focus flag is remembered inside the loop, so each tile slot in the
                        // composition keeps its own value.
                        row.forEach { profile ->
                            var focused by remember { mutableStateOf(false) }
                            // A focused tile grows to 108% size with an animation and shrinks back
                            // to full size when focus leaves.
                            val scale by animateFloatAsState(if (focused) 1.08f else 1f)
                            // The own-selection highlight applies only outside manage mode. Only
                            // the active tile gets selectedFocus on TV, so the effect above can
                            // focus it. hasFocus is also true when a child of the tile holds
                            // focus.
                            ProfileTile(
                                profile = profile,
                                size = tile,
                                editing = manage,
                                onEdit = { onEdit(profile) },
                                onChoose = { onChoose(profile) },
                                onAvatar = { onAvatar(profile) },
                                enabled = !busy,
                                ownSelection = !manage && profile.id == s.profile.id,
                                focusRequester = if (tv && profile.id == s.profile.id) selectedFocus else null,
                                modifier = Modifier.width(tile).scale(scale).onFocusChanged { focused = it.hasFocus },
                            )
                        }
                    }
                }
                // The add card goes after every profile row, only in manage mode, and never when
                // the active profile is a child.
                if (manage && !s.profile.child) item {
                    ActionCard(
                        title = "Ajouter",
                        onClick = onAdd,
                        enabled = !busy,
                    )
                }
            }
            // The account entry is hidden for child profiles even when showAccount is true.
            if (!s.profile.child && showAccount) {
                val context = LocalContext.current
                Action("Compte · connexion / inscription", { openAccount(context) })
            }
            // One button both enters and leaves manage mode; its label follows the manage flag,
            // and onManage is called in both cases.
            Action(if (manage) "Terminer" else "Gérer les profils", onManage, Modifier.testTag("profiles-manage"), enabled = !busy)
        }
    }
}
