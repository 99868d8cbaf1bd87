/*
 * Key or content-type function that returns null for any item.
 */
package com.teltalia.ui

object ReminderListNullKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
