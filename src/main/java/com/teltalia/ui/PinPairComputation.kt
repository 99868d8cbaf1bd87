/*
 * Wraps PinVerifier.create for one PIN and returns its string pair unchanged.
 */
package com.teltalia.ui

import com.teltalia.data.PinVerifier

private class PinPairComputation(private val pin: String) {
    fun compute(): Pair<String, String> {
        return PinVerifier.create(pin)
    }
}
