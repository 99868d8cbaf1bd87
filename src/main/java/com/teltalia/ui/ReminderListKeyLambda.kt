/*
 * Adapts an item-based key function to look up items by index in the list.
 */
package com.teltalia.ui

class ReminderListKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
