/*
 * Immutable snapshot of release announcements, with a loading flag, error text and last update
 * time.
 */
package com.teltalia.data

import com.teltalia.domain.ReleaseAnnouncement

data class ReleaseCalendarState(
    val items: List<ReleaseAnnouncement> = emptyList(),
    val loading: Boolean = false,
    val error: String = "",
    val updatedAt: Long = 0,
)
