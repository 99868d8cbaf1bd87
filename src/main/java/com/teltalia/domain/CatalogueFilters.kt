/*
 * Catalogue filter settings whose defaults are watchState "all" and sort "recent".
 */
package com.teltalia.domain

data class CatalogueFilters(
    val favorite: Boolean = false,
    val watchlist: Boolean = false,
    val watchState: String = "all",
    val yearFrom: Int? = null,
    val yearTo: Int? = null,
    val genre: String = "",
    val minRating: Double? = null,
    val source: String = "",
    val sort: String = "recent"
) {
    /**
     * True when any of the listed criteria differs from its default; for example, minRating 7.0
     * alone makes it true.
     */
    val active: Boolean
        get() = favorite || watchState != "all" || yearFrom != null || yearTo != null ||
            genre.isNotEmpty() || minRating != null || source.isNotEmpty() || sort != "recent"
}
