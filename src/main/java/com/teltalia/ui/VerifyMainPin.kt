package com.teltalia.ui

import com.teltalia.data.PinVerifier
import com.teltalia.domain.Profile

/**
 * Checks a PIN against the main profile's stored hash and salt.
 */
fun verifyMainPin(pin: String, main: Profile): Boolean = PinVerifier.verify(pin, main.pinHash, main.pinSalt)
