/*
 * Snapshot of one request's suggestions, loading flag or error, tagged with its context.
 */
package com.teltalia.domain

data class RelatedResult(
    val context: RelatedContext? = null,
    val rows: List<Suggestion> = emptyList(),
    val loading: Boolean = false,
    val error: String = "",
)
