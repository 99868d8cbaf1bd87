package com.teltalia.ui

import com.teltalia.domain.Media

/**
 * Holds the media item and onSelect, and invoking it forwards that item to onSelect.
 */
internal class LibraryOtherMediaClick(
    private val onSelect: (Media) -> Unit,
    private val media: Media
) : () -> Unit {
    override fun invoke() {
        onSelect(media)
    }
}
