package com.teltalia.ui

import com.teltalia.domain.PlaybackState

/**
 * Newest updatedAt comes first because b is compared before a.
 */
class UpdatedAtDescending : java.util.Comparator<PlaybackState> {
        override fun compare(a: PlaybackState, b: PlaybackState): Int = compareValues(b.updatedAt, a.updatedAt)
    }
