/*
 * Binds one media item to onSelect as a no-argument click handler.
 */
package com.teltalia.ui

import com.teltalia.domain.Media

internal class LibraryMediaClick(
    private val onSelect: (Media) -> Unit,
    private val media: Media
) : () -> Unit {
    override fun invoke() {
        onSelect(media)
    }
}
