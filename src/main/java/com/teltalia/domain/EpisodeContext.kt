package com.teltalia.domain

/**
 * The current episode paired with the one after it, or null when none follows.
 */
data class EpisodeContext(val current: Media, val next: Media?)
