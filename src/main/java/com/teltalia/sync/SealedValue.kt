/*
 * Holds one AES-GCM sealed payload: format version, Base64 nonce, ciphertext and key id.
 */
package com.teltalia.sync

data class SealedValue(val v: Int = 1, val iv: String, val ciphertext: String, val keyId: String)
