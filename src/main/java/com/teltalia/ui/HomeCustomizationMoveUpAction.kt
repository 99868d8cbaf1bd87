/*
 * Moves the section at index one slot earlier in a copied list and assigns the copy back to the
 * state.
 */
package com.teltalia.ui

import androidx.compose.runtime.MutableState
import com.teltalia.domain.HomeSection

internal class HomeCustomizationMoveUpAction(
    private val order: MutableState<List<HomeSection>>,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        val updated = order.value.toMutableList()
        // Index 2 of [A,B,C] gives [A,C,B]. Index must be at least 1.
        updated.add(index - 1, updated.removeAt(index))
        order.value = updated
    }
}
