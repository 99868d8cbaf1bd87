package com.teltalia.ui

import com.teltalia.domain.PlaybackState

/**
 * Newest updatedAt comes first because b is compared before a. Throws if T is not PlaybackState.
 */
class UpdatedAtDescending<T> : java.util.Comparator<T> {
        override fun compare(a: T, b: T): Int = compareValues((b as PlaybackState).updatedAt, (a as PlaybackState).updatedAt)
    }
