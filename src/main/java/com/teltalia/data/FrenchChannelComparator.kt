package com.teltalia.data

import com.teltalia.domain.FrenchChannels
import com.teltalia.domain.Media

/**
 * A missing frenchKey sorts as an empty key.
 */
internal class FrenchChannelComparator : Comparator<Media> {
    override fun compare(a: Media, b: Media): Int =
        compareValues(FrenchChannels.orderKey(a.frenchKey ?: ""), FrenchChannels.orderKey(b.frenchKey ?: ""))
}
