package com.teltalia.ui

import com.teltalia.data.PinVerifier

/** Hache un PIN clair en paire (sel, hachage) via PinVerifier. */
internal fun verifyPinPair(pin: String): Pair<String, String> = PinVerifier.create(pin)
