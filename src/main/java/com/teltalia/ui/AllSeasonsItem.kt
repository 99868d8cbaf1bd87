/*
 * Lazy-list entry that clears the chosen season to null on click and shows as selected while none
 * is chosen.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AllSeasonsItem(
    private val seasonState: MutableState<Int?>,
) {
@Composable
operator fun invoke(p1: LazyItemScope) {
        Action("Toutes les saisons", onClick = { seasonState.value = null }, selected = seasonState.value == null)
    }
}
