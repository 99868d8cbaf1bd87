/*
 * Adapts an item-based content-type function to look up items by index in the list.
 */
package com.teltalia.ui

class ReminderListContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
