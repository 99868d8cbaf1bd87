/*
 * Links a media item to a chosen show, then closes the match picker, turns on the manage flag, and
 * reloads that media through the repository.
 */
package com.teltalia.ui

import androidx.compose.runtime.MutableState

import com.teltalia.data.FollowedCalendarRepository
import com.teltalia.domain.Media
import com.teltalia.domain.TvmazeShow

internal class FollowedMatchAction(
    private val repository: FollowedCalendarRepository,
    private val media: Media,
    private val show: TvmazeShow,
    private val matching: MutableState<Media?>,
    private val manage: MutableState<Boolean>,
) {
    suspend fun run() {
        repository.associate(media.id, show)
        matching.value = null
        manage.value = true
        // This runs only after associate has returned, so the reload comes after the new link is
        // stored.
        repository.load(listOf(media), true)
    }
}
