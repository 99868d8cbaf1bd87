package com.teltalia.ui

import com.teltalia.data.PinVerifier
import com.teltalia.domain.Profile

/**
 * Checks a PIN against this profile's stored hash and salt.
 */
fun verifyProfilePin(pin: String, profile: Profile): Boolean = PinVerifier.verify(pin, profile.pinHash, profile.pinSalt)
