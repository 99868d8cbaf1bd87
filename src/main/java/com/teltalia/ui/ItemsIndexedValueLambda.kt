package com.teltalia.ui

import com.teltalia.domain.HomeSection

internal class ItemsIndexedValueLambda(private val items: List<HomeSection>) : (Int) -> Any? {
    // Default content type: the item is read but no content type is given.
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside the list.
        items[index]
        return null
    }
}
