/*
 * Holds series counts; upToDate requires complete, a positive total and nothing remaining.
 */
package com.teltalia.domain

data class SeriesSummary(
    val total: Int,
    val seen: Int,
    val remaining: Int,
    val complete: Boolean,
) {
    val upToDate: Boolean get() = complete && total > 0 && remaining == 0
}
