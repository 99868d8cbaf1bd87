/*
 * Copies each focus change into a Boolean state, so composition can read whether the element holds
 * focus.
 */
package com.teltalia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class FocusChangeListener(
    private val focusedDelegate: MutableState<Boolean>,
) : (FocusState) -> Unit {

    override fun invoke(it: FocusState) {
        focusedDelegate.value = it.isFocused
    }
}
