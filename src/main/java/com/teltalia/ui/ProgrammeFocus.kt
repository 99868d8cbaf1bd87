/*
 * Draws a programme tile's highlight from its focus and active state, and on television scrolls
 * the tile into view when it gains focus. Focus state lives in the remembered flag `focused`,
 * which the focus callback writes and the effect, colours and border read.
 */
package com.teltalia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.programmeFocus(
    active: Boolean = false,
    shape: Shape = RoundedCornerShape(8.dp),
    onFocused: () -> Unit = {},
): Modifier {
    var focused by remember { mutableStateOf(false) }
    val requester = remember { BringIntoViewRequester() }
    val television = isTv()
    // Keyed on `focused`, so the effect restarts on each focus change and a pending scroll is
    // cancelled if focus leaves first; it only scrolls when `isTv()` reported true.
    LaunchedEffect(focused) {
        if (focused && television) requester.bringIntoView()
    }
    val fill = if (focused || active) Ink.raised else Ink.surface
    // Focus wins over `active`: a focused, active tile gets `Ink.text` at 4dp, and an unfocused
    // active one gets `Ink.gold` at 1dp.
    val border = if (focused) Ink.text else if (active) Ink.gold else Ink.line
    // The requester must be attached here for `bringIntoView` to scroll this element, and `border`
    // comes after `background` so the outline is drawn over the fill.
    return this
        .bringIntoViewRequester(requester)
        .onFocusChanged {
            focused = it.isFocused
            // `onFocused` runs on each focus gain, never on loss.
            if (it.isFocused) onFocused()
        }
        .background(fill, shape)
        .border(if (focused) 4.dp else 1.dp, border, shape)
        .semantics { selected = focused }
}
