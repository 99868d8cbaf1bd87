/*
 * Key function that ignores its item and returns null for every item.
 */
package com.teltalia.ui

object NullItemKey : (Any?) -> Any? {
override fun invoke(it: Any?) = null
}
