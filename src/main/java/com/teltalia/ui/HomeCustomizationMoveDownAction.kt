/*
 * Moves the section at index one slot later in a copied list and assigns the copy back to the
 * state.
 */
package com.teltalia.ui

import androidx.compose.runtime.MutableState
import com.teltalia.domain.HomeSection

internal class HomeCustomizationMoveDownAction(
    private val order: MutableState<List<HomeSection>>,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        val updated = order.value.toMutableList()
        // Index 0 of [A,B,C] gives [B,A,C]. Index must be below the last position.
        updated.add(index + 1, updated.removeAt(index))
        order.value = updated
    }
}
