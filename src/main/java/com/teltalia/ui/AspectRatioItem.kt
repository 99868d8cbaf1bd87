/*
 * Menu action whose label is picked by the aspect-ratio index from three labels; each click adds
 * one modulo 3, so 2 wraps to 0.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun LazyItemScope.AspectRatioItem(ratioState: MutableIntState) {
    Action(
        listOf("Adapter", "Remplir", "Recadrer")[ratioState.intValue],
        { ratioState.intValue = (ratioState.intValue + 1) % 3 },
    )
}
