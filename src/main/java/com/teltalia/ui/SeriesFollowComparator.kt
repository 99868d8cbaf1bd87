/*
 * Supplies a Comparator for sorting SeriesFollow entries.
 */
package com.teltalia.ui

import com.teltalia.domain.SeriesFollow
import kotlin.comparisons.compareValues

/**
 * Orders followed series by series id.
 */
internal class SeriesFollowComparator : Comparator<SeriesFollow> {
    /**
     * Only seriesId is compared, so equal ids yield 0.
     */
    override fun compare(a: SeriesFollow, b: SeriesFollow): Int =
        compareValues(a.seriesId, b.seriesId)
}
