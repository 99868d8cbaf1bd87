/*
 * Derives each item key from its index and the item there.
 */
package com.teltalia.ui

private class ProgrammeCardItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
