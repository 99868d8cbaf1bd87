/*
 * One shared content-type function that answers null for any input.
 */
package com.teltalia.ui

private object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(type: Any?): Nothing? = null
}
