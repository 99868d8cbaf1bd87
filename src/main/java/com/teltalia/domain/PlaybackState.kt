/*
 * Progress and flags for one profile and medium, read by continueEntries.
 */
package com.teltalia.domain

data class PlaybackState(
    val profileId: String,
    val mediaId: String,
    val favorite: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val watched: Boolean = false,
    val updatedAt: Long = 0,
    val continueHidden: Boolean = false
)
