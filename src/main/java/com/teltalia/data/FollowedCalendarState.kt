/*
 * Holds followed series calendar records together with their loading flag and error text.
 */
package com.teltalia.data

internal data class FollowedCalendarState(
    val records: Map<String, SeriesCalendarRecord> = emptyMap(),
    val loading: Boolean = false,
    val error: String = ""
)
