/*
 * Follow state of a series, with updatedAt in epoch milliseconds.
 */
package com.teltalia.domain

data class SeriesFollow(
    val seriesId: String,
    val following: Boolean = true,
    val updatedAt: Long = 0L,
)
