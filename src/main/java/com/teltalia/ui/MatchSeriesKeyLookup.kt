/*
 * Adapts a per-item key function into an index-based one by looking up the show at each index.
 */
package com.teltalia.ui

import com.teltalia.domain.TvmazeShow

private class MatchSeriesKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<TvmazeShow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
