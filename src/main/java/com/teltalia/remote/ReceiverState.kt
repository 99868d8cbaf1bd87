/*
 * Immutable receiver status snapshot, with every field defaulting to off, empty or zero.
 */
package com.teltalia.remote

data class ReceiverState(
    val enabled: Boolean = false,
    val addresses: List<String> = emptyList(),
    val code: String = "",
    val paired: Int = 0,
    val error: String = "",
    val qrActive: Boolean = false
)
