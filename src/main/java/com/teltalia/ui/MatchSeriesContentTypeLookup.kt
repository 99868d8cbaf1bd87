/*
 * Adapts a per-item content-type function into an index-based one over a fixed show list.
 */
package com.teltalia.ui

import com.teltalia.domain.TvmazeShow

private class MatchSeriesContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<TvmazeShow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
