package com.teltalia.data

import com.google.gson.Gson
import com.teltalia.domain.CatalogueFacets
import com.teltalia.domain.CatalogueFilters
import com.teltalia.domain.CatalogueOption
import com.teltalia.domain.CataloguePage
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Profile
import com.teltalia.domain.canAccess
import com.teltalia.domain.catalogueRating
import com.teltalia.domain.catalogueYear
import com.teltalia.domain.normalize

/**
 * Library browsing over the active sources: one entry per film group, the CatalogueFilters rules
 * and the choices each filter offers. Rows are read from the unsealed discovery copy; only the
 * page itself is decoded in full.
 */
class CatalogueQuery internal constructor(private val catalogue: CatalogDb) {
    private val gson = Gson()

    private class Row(val media: Media, val group: String)

    // Movies and series (and channels when no kind is chosen) the profile may see; episodes stay
    // under their series.
    private fun rows(filter: MediaKind?, query: String, category: String, source: String, profile: Profile, unlocked: Boolean, checkCancelled: () -> Unit): List<Row> {
        catalogue.films.ensure(profile.id, checkCancelled)
        val hidden = catalogue.hidden(profile.id)
        val clauses = mutableListOf(catalogue.activeSourceSql); val values = mutableListOf<String>()
        if (filter != null) { clauses += "m.kind=?"; values += filter.name } else clauses += "m.kind IN ('MOVIE','SERIES','LIVE')"
        if (query.isNotBlank()) { clauses += "m.search LIKE ? ESCAPE '\\'"; values += "%${normalize(query).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")}%" }
        if (category.isNotEmpty()) { clauses += "m.category=?"; values += category }
        if (source.isNotEmpty()) { clauses += "m.source=?"; values += source }
        return catalogue.readableDatabase.rawQuery(
            "SELECT m.id,m.discovery,${catalogue.films.key("m", profile.id)} FROM media m JOIN sources s ON s.id=m.source WHERE ${clauses.joinToString(" AND ")}",
            values.toTypedArray()
        ).use { c ->
            buildList {
                var read = 0
                while (c.moveToNext()) {
                    if (++read % 256 == 0) checkCancelled()
                    // Rows still waiting for the local index have no discovery copy yet.
                    val raw = c.getString(1)
                    val media = if (raw.isNotBlank()) gson.fromJson(raw, Media::class.java) else catalogue.media(c.getString(0)) ?: continue
                    if (canAccess(media, profile, unlocked, hidden)) add(Row(media, c.getString(2)))
                }
            }
        }
    }

    fun page(
        filter: MediaKind?,
        query: String,
        category: String,
        filters: CatalogueFilters,
        profile: Profile,
        unlocked: Boolean,
        limit: Int,
        offset: Int = 0,
        activeNow: () -> Unit = {},
    ): CataloguePage {
        val states = catalogue.states(profile.id)
        val watchlist = if (filters.watchlist) catalogue.personal.ids(profile.id) else emptySet()
        val genre = normalize(filters.genre)
        val matching = rows(filter, query, category, filters.source, profile, unlocked, activeNow).filter { row ->
            val m = row.media
            val state = states[m.id]
            // Watched includes titles played to 95%; a series is watched once every episode is.
            val watchState = when {
                state?.watched == true -> "watched"
                (state?.positionMs ?: 0L) > 0L -> "partial"
                else -> "unseen"
            }
            val year = catalogueYear(m.year)
            (!filters.favorite || state?.favorite == true) &&
                (!filters.watchlist || m.id in watchlist) &&
                (filters.watchState == "all" || filters.watchState == watchState) &&
                (filters.yearFrom == null || year >= filters.yearFrom) &&
                (filters.yearTo == null || year in 1..filters.yearTo) &&
                (genre.isEmpty() || m.genres.orEmpty().any { normalize(it) == genre }) &&
                (filters.minRating == null || catalogueRating(m.rating) >= filters.minRating)
        }
        activeNow()
        val order = when (filters.sort) {
            "title" -> compareBy<Row>({ normalize(it.media.title) }, { it.media.id })
            "rating" -> compareByDescending<Row> { catalogueRating(it.media.rating) }.thenBy { normalize(it.media.title) }.thenBy { it.media.id }
            else -> compareByDescending<Row> { it.media.added }.thenBy { it.media.title }.thenBy { it.media.id }
        }
        // Versions of one film share a group key; the first in sort order stands for the group.
        val sorted = matching.sortedWith(order).distinctBy { it.group }
        val ids = sorted.drop(offset.coerceAtLeast(0)).take(limit.coerceAtLeast(1)).map { it.media.id }
        val loaded = ids.chunked(500).flatMap { chunk ->
            catalogue.readableDatabase.rawQuery(
                "SELECT m.payload,t.video,m.id FROM media m LEFT JOIN trailer_links t ON t.media=m.id WHERE m.id IN (${chunk.joinToString(",") { "?" }})",
                chunk.toTypedArray()
            ).use { c -> buildList { while (c.moveToNext()) add(c.getString(2) to catalogue.catalogueRow(c)) } }
        }.toMap()
        return CataloguePage(ids.mapNotNull(loaded::get), sorted.size)
    }

    fun facets(filter: MediaKind?, profile: Profile, unlocked: Boolean, checkCancelled: () -> Unit = {}): CatalogueFacets {
        val media = rows(filter, "", "", "", profile, unlocked, checkCancelled).map { it.media }
        checkCancelled()
        val genres = media.flatMap { it.genres.orEmpty() }.filter { it.isNotBlank() }.map { it.trim() }
            .distinctBy(::normalize).sortedBy(::normalize)
        val names = catalogue.sources().associate { it.id to it.name }
        return CatalogueFacets(
            years = media.map { catalogueYear(it.year) }.filter { it > 0 }.distinct().sortedDescending(),
            // Whole-point steps of the ratings present, offered as minimum ratings.
            ratings = media.map { catalogueRating(it.rating) }.filter { it >= 0.0 }.map { kotlin.math.floor(it) }.distinct().sortedDescending(),
            genres = genres.map { CatalogueOption(it, it) },
            sources = media.map { it.sourceId }.distinct().mapNotNull { id -> names[id]?.let { CatalogueOption(id, it) } }.sortedBy { normalize(it.label) },
        )
    }
}
