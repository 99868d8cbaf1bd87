/*
 * Menu action that writes 2 into the shared track state on every click, whatever it held before.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.QualityItem(trackState: MutableState<Int>) {
    Action("Qualité", { trackState.value = 2 })
}
