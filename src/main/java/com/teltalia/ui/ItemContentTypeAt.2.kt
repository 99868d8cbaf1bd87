package com.teltalia.ui

// Resolves the content type of the item at the given index.
class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, else the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
