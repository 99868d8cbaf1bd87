/*
 * Callback that selects one fixed season number, replacing any earlier choice or the null
 * all-seasons state.
 */
package com.teltalia.ui

import androidx.compose.runtime.MutableState

internal class SeasonChoiceAction(
    private val number: Int,
    private val seasonState: MutableState<Int?>,
) : () -> Unit {
override fun invoke() {
                    seasonState.value = number
                }
}
