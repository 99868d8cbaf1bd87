/*
 * Immutable snapshot of an import run: loading flag, phase text, error text and attempt count.
 */
package com.teltalia.data

data class SourceImportState(
    val loading: Boolean = false,
    val phase: String = "",
    val error: String = "",
    val attempt: Int = 0
)
