/*
 * Groups the view model and the two state holders that FollowedCalendarSection needs, so the
 * composable invoke can render it with no arguments.
 */
package com.teltalia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teltalia.domain.Media

/**
 * The properties are public because the top-level extension invoke cannot read private members.
 */
internal class KbeRootFollowedCalendarContent(
    val vm: AppViewModel,
    val uiState: State<UiState>,
    val detailState: MutableState<Media?>,
)

@Composable
internal operator fun KbeRootFollowedCalendarContent.invoke() {
    /**
     * The follow callback goes to vm.follow, and choosing an item stores it in detailState.
     */
    FollowedCalendarSection(vm.followedCalendar, uiState.value, { vm.follow(it) }, { detailState.value = it })
}
