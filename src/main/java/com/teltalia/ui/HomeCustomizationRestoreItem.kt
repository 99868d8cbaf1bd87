/*
 * Shows a restore action that resets the section order to HOME_SECTIONS and empties the hidden
 * set.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.teltalia.domain.HOME_SECTIONS
import com.teltalia.domain.HomeSection

internal class HomeCustomizationRestoreItem(
    private val order: MutableState<List<HomeSection>>,
    private val hidden: MutableState<Set<String>>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Keyed on both state objects, so the same click lambda is reused across recompositions
        // until either object changes.
        val onClick = remember(order, hidden) {
            {
                order.value = HOME_SECTIONS
                hidden.value = emptySet()
            }
        }
        Action("Rétablir l’accueil", onClick)
    }
}
