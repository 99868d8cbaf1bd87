/*
 * Orders by the wrapped comparator first, then breaks ties by FrenchChannels.variantOrder. Both
 * items are cast to Media, so a T that is not a Media throws when there is a tie.
 */
package com.teltalia.data

import com.teltalia.domain.FrenchChannels
import com.teltalia.domain.Media

internal class FrenchChannelThenByComparator<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        base.compare(a, b).takeIf { it != 0 } ?: compareValues(
            FrenchChannels.variantOrder(a as Media),
            FrenchChannels.variantOrder(b as Media),
        )
}
