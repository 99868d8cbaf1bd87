/*
 * Builds a new hidden-id set for this row. A visible value of true removes the id, and false adds
 * it.
 */
package com.teltalia.ui

import androidx.compose.runtime.MutableState
import com.teltalia.domain.HomeSection

internal class HomeCustomizationVisibilityToggle(
    private val row: HomeSection,
    private val hidden: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        hidden.value = if (visible) hidden.value - row.id else hidden.value + row.id
    }
}
