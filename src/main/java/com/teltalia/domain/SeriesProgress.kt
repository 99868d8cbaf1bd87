package com.teltalia.domain

/**
 * Pairs a summary with an optional next Media; null means none.
 */
data class SeriesProgress(
    val summary: SeriesSummary,
    val next: Media?
)
