/*
 * Defines the fixed home sections and parses comma-separated lists of their ids.
 */
package com.teltalia.domain

val HOME_SECTIONS = listOf(
    HomeSection("featured", "À découvrir"),
    HomeSection("continue-movies", "À reprendre · Films"),
    HomeSection("continue-series", "À reprendre · Séries"),
    HomeSection("suggestions", "Suggestions pour vous"),
    HomeSection("watchlist", "À regarder"),
    HomeSection("movies", "Films · votre collection"),
    HomeSection("series", "Séries à explorer"),
    HomeSection("favorites", "Favoris"),
    HomeSection("release-calendar", "Calendrier des sorties"),
)

fun homeOrder(value: String): List<HomeSection> {
    val known = HOME_SECTIONS.associateBy { it.id }
    // Unknown ids are dropped and missing sections are appended in default order, so each section
    // appears once; "movies,x" gives movies, then featured and the rest.
    return value.take(1000).split(',').mapNotNull { known[it] }.plus(HOME_SECTIONS).distinctBy { it.id }
}

fun homeHidden(value: String): Set<String> =
    value.take(1000).split(',').filter { id -> HOME_SECTIONS.any { it.id == id } }.toSet()
