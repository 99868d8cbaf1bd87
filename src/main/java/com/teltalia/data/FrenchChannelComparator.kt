package com.teltalia.data

import com.teltalia.domain.FrenchChannels
import com.teltalia.domain.Media

/**
 * Elements must be Media, and a missing frenchKey sorts as an empty key.
 */
internal class FrenchChannelComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(FrenchChannels.orderKey((a as Media).frenchKey ?: ""), FrenchChannels.orderKey((b as Media).frenchKey ?: ""))
}
