/*
 * Menu action that writes 3 into the shared track state on every click.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.SubtitlesItem(trackState: MutableState<Int>) {
    Action("Sous-titres", { trackState.value = 3 })
}
