package com.teltalia.ui

// Resolves the key of the item at the given index.
class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must lie within items, else the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
