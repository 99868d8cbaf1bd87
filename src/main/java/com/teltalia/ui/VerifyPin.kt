/*
 * Checks an entered PIN against a profile's stored hash and salt.
 */
package com.teltalia.ui

import com.teltalia.data.PinVerifier
import com.teltalia.domain.Profile

internal fun verifyPin(pin: String, p: Profile): Boolean = PinVerifier.verify(pin, p.pinHash, p.pinSalt)
