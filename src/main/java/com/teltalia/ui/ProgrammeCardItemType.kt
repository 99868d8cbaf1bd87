package com.teltalia.ui

/**
 * All items share one content type, so Compose may reuse any item's slot for another.
 */
private class ProgrammeCardItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // every item has the same (null) content type; the lookup still checks the index
        items[index]
        return null
    }
}
