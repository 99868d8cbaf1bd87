/*
 * Maps an index to its item's content type; out-of-range indexes throw.
 */
package com.teltalia.ui

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
override fun invoke(index: Int) = contentType(items[index])
}
