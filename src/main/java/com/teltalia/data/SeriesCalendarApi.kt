/*
 * Queries show listings by title or media, and season lists by show id.
 */
package com.teltalia.data

import com.teltalia.domain.Media
import com.teltalia.domain.TvmazeSeason
import com.teltalia.domain.TvmazeShow

interface SeriesCalendarApi {
    suspend fun search(title: String): List<TvmazeShow>
    /**
     * lookup and resolveCast return null unless overridden.
     */
    suspend fun lookup(media: Media): TvmazeShow? = null
    suspend fun seasons(showId: Int): List<TvmazeSeason>
    suspend fun resolveCast(media: Media): TvmazeShow? = null
}
