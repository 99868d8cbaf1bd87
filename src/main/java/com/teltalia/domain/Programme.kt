/*
 * Holds one programme's identity, channel, title, airing times and optional extras.
 */
package com.teltalia.domain

/**
 * Guide lookups treat start as inclusive and end as exclusive.
 */
data class Programme(
    val id: String,
    val sourceId: String,
    val channel: String,
    val title: String,
    val start: Long,
    val end: Long,
    val description: String = "",
    val archive: Boolean = false,
    val reportedCurrentAt: Long = 0,
    val image: String? = null
)
