/*
 * Describes one upcoming release entry; optional fields default to empty strings, the provider to
 * TVmaze and weight to zero.
 */
package com.teltalia.domain

data class ReleaseAnnouncement(
    val id: String,
    val groupId: String,
    val kind: MediaKind,
    val title: String,
    val date: String,
    val image: String = "",
    val description: String = "",
    val episode: String = "",
    val url: String = "",
    val provider: String = "TVmaze",
    val weight: Int = 0,
    val localSeriesId: String = "",
)
