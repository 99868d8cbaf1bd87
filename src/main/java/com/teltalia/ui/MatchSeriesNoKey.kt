/*
 * A key function that ignores its argument and always returns null.
 */
package com.teltalia.ui

private object MatchSeriesNoKey : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
