package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.teltalia.domain.Profile

// ── "Qui regarde ?" — écran de choix des profils, affiché dans un dialogue ──
//
// En mode gestion (`manage`), un clic sur une tuile ouvre la fiche du profil ;
// sinon il choisit le profil.
@Composable
fun ProfileChooserPage(
    s: UiState,
    manage: Boolean,
    busy: Boolean,
    onManage: () -> Unit,
    onChoose: (Profile) -> Unit,
    onEdit: (Profile) -> Unit,
    onAvatar: (Profile) -> Unit,
    onAdd: () -> Unit,
    onClose: () -> Unit,
    // Affiche ou non le lien vers le compte.
    showAccount: Boolean = true,
) {
    // Plein écran : ni largeur par défaut de la plateforme, ni ajustement aux barres système.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Le dialogue a sa propre fenêtre : on y branche la télécommande, qui ferme l'écran.
        RemoteInputHost(onClose)
        PlayerOverlayTheme {
            ProfileChooserBox(s, manage, busy, onEdit, onChoose, onAvatar, onAdd, showAccount, onManage, onClose)
        }
    }
}

/**
 * Sur TV : fait défiler jusqu'à la ligne du profil actif, attend une frame, puis donne
 * le focus à la tuile sélectionnée.
 */
internal suspend fun scrollToSelected(
    tv: Boolean,
    scroll: LazyListState,
    s: UiState,
    columns: Int,
    selectedFocus: FocusRequester,
) {
    // Off TV, the list keeps its position and focus is left alone. columns must be positive, or
    // the row division below throws.
    if (!tv) return
    // Index de la ligne qui contient le profil actif (0 s'il est introuvable).
    val rank = s.profiles.indexOfFirst { it.id == s.profile.id }.coerceAtLeast(0) / columns
    // scrollToItem takes a row index, not a profile index: with 4 columns, profile 9 sits on row 9
    // / 4 = 2.
    scroll.scrollToItem(rank)
    // Wait one frame so the scrolled row is laid out and its FocusRequester attached before
    // requesting focus.
    withFrameNanos { }
    selectedFocus.requestFocus()
}
