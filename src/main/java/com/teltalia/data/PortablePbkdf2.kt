/*
 * Derives a 32-byte PBKDF2-HMAC-SHA256 key, using the platform factory when it exists and portable
 * is false, or else computing one block by hand.
 */
package com.teltalia.data

import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

fun pbkdf2Sha256(password: String, salt: ByteArray, rounds: Int, portable: Boolean = false): ByteArray {
    require(rounds in 1..1_000_000)
    // Setting portable to true skips the factory lookup and forces the hand path.
    val nativeFactory = if (portable) null else runCatching { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256") }.getOrNull()
    nativeFactory?.let { factory ->
        val spec = PBEKeySpec(password.toCharArray(), salt, rounds, 256)
        return try {
            factory.generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }
    // Single-block PBKDF2-HMAC-SHA256 computed by hand.
    val mac = Mac.getInstance("HmacSHA256")
    val passwordBytes = password.toByteArray(Charsets.UTF_8)
    try {
        mac.init(SecretKeySpec(if (passwordBytes.isEmpty()) ByteArray(64) else passwordBytes, "HmacSHA256"))
    } finally {
        passwordBytes.fill(0)
    }
    // This is the first block, U1 = HMAC(password, salt followed by the big-endian block index 1).
    var block = mac.doFinal(salt + byteArrayOf(0, 0, 0, 1))
    val result = block.copyOf()
    // Each later round hashes the previous block and XORs it into the result; with rounds = 1 the
    // loop never runs, so the result is U1.
    repeat(rounds - 1) {
        block = mac.doFinal(block)
        for (i in result.indices) result[i] = (result[i].toInt() xor block[i].toInt()).toByte()
    }
    return result
}
