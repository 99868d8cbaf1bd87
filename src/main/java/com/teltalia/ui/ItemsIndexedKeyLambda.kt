/*
 * Turns a key function that takes an index and an item into one that takes only the index.
 */
package com.teltalia.ui

import com.teltalia.domain.HomeSection

internal class ItemsIndexedKeyLambda(
    private val key: (Int, HomeSection) -> Any,
    private val items: List<HomeSection>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
