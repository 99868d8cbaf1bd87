package com.teltalia.ui

// Default content type for list items: always null.
object NullContentType : (Any) -> Any? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(it: Any): Any? = null
}
