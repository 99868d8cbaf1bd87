/*
 * Menu action that only ever sets the shared locked flag to true, never back to false.
 */
package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.LockItem(lockedState: MutableState<Boolean>) {
    Action("Verrouiller", { lockedState.value = true })
}
