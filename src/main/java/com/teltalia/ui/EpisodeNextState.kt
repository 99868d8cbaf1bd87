package com.teltalia.ui

import com.teltalia.domain.CountdownSnapshot
import com.teltalia.domain.Media

/**
 * What the end-of-episode handling shows. One value describes every
 * condition that can be on screen at once.
 */
data class EpisodeNextState(
    val current: Media? = null,
    val next: Media? = null,
    val loading: Boolean = false,
    val error: String = "",
    val due: Boolean = false,
    val ended: Boolean = false,
    val paused: Boolean = false,
    val cancelled: Boolean = false,
    val countdown: CountdownSnapshot = CountdownSnapshot(),
    val marker: Boolean = false,
)
