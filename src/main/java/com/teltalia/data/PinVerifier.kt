/*
 * Creates and checks salted PBKDF2 hashes of numeric PINs. create returns the stored string
 * "<tag>:<Base64 hash>" paired with the Base64 salt, and verify needs both back to recompute the
 * hash. verify also accepts a bare hash, read as sha256, and a "pbkdf2-sha256:<rounds>:<hash>"
 * form. Any parse or crypto exception inside verify becomes false.
 */
package com.teltalia.data

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PinVerifier {
    private fun algorithm(tag: String) =
        if (tag == "sha1") "PBKDF2WithHmacSHA1" else "PBKDF2WithHmacSHA256"

    fun create(pin: String): Pair<String, String> {
        // The PIN must be 4 to 12 characters long, and every character must be a digit.
        require(pin.length in 4..12 && pin.all { it.isDigit() })
        // Probes for the SHA-256 factory and falls back to "sha1" if it is missing; the tag is
        // stored so verify uses the same algorithm.
        val tag = runCatching { SecretKeyFactory.getInstance(algorithm("sha256")); "sha256" }
            .getOrDefault("sha1")
        val salt = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val encoded = Base64.getEncoder().encodeToString(salt)
        return "$tag:${derive(pin, encoded, tag)}" to encoded
    }

    fun verify(pin: String, stored: String, salt: String): Boolean = runCatching {
        if (stored.startsWith("pbkdf2-sha256:")) {
            // Format "pbkdf2-sha256:<rounds>:<hash>"; the salt is used as its UTF-8 bytes.
            val parts = stored.split(':'); require(parts.size == 3)
            // A round count outside this range throws, which verify turns into false.
            val rounds = parts[1].toInt(); require(rounds in 100_000..1_000_000)
            val expected = pbkdf2Sha256(pin, salt.toByteArray(), rounds)
            return MessageDigest.isEqual(Base64.getDecoder().decode(parts[2]), expected)
        }
        // Local format "<tag>:<hash>", or a bare sha256 hash.
        val tag = if (stored.contains(':')) stored.substringBefore(':') else "sha256"
        require(tag in listOf("sha1", "sha256"))
        // With no colon, substringAfter returns the whole string, so a bare hash is compared as
        // is; the Base64 text bytes are compared, not the decoded hash.
        val expected = stored.substringAfter(':', stored).toByteArray()
        MessageDigest.isEqual(expected, derive(pin, salt, tag).toByteArray())
    }.getOrDefault(false)

    private fun derive(pin: String, salt: String, tag: String): String {
        if (tag == "sha256") {
            // Uses a fixed 120,000 rounds and a Base64-decoded salt, unlike the prefixed format.
            return Base64.getEncoder().encodeToString(pbkdf2Sha256(pin, Base64.getDecoder().decode(salt), 120_000))
        }
        val spec = PBEKeySpec(pin.toCharArray(), Base64.getDecoder().decode(salt), 120_000, 256)
        return try {
            Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance(algorithm(tag)).generateSecret(spec).encoded)
        } finally { spec.clearPassword() }
    }
}
