/*
 * Immutable record holding a media id with an optional TvmazeShow and its seasons, plus timestamp,
 * flag, error, retry and version fields whose defaults are zero, false or empty.
 */
package com.teltalia.data

import com.teltalia.domain.TvmazeSeason
import com.teltalia.domain.TvmazeShow

data class SeriesCalendarRecord(
    val mediaId: String,
    val show: TvmazeShow? = null,
    val seasons: List<TvmazeSeason> = emptyList(),
    val checkedAt: Long = 0L,
    val needsMatch: Boolean = false,
    val error: String = "",
    val retryAt: Long = 0L,
    val resolverVersion: Int = 0
)
