/*
 * Adapts a per-item content-type function to a lookup by index; an index outside items throws.
 */
package com.teltalia.ui

private class ItemsContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
