/*
 * Notification that a followed series' season has premiered, keyed for read tracking.
 */
package com.teltalia.domain

data class SeasonNotification(
    val id: String,
    val mediaId: String,
    val title: String,
    val showId: Int,
    val season: Int,
    val date: String,
    val image: String,
)
