/*
 * Seals source configurations with AES-256-GCM under a random 32-byte root key, and wraps that
 * root key under a key derived from a password by PBKDF2-SHA256. The callers derive the password
 * key first, then wrap or unwrap the root, then seal or open sources with that root. Each
 * ciphertext's authenticated data joins a purpose label with the owner, and for sources the source
 * id as well. Opening a value under another owner or id therefore fails the GCM check.
 */
package com.teltalia.sync

import com.google.gson.Gson
import com.teltalia.data.pbkdf2Sha256
import com.teltalia.domain.SourceConfig
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object SourceVault {
    /**
     * The iteration count is part of the derived key, so changing it stops existing envelopes from
     * opening.
     */
    const val ROUNDS = 310_000
    private val encoder = Base64.getEncoder()
    private val decoder = Base64.getDecoder()

    fun newKey(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }
    /**
     * Produces 64 lowercase hex characters; unwrap and openSource compare this against
     * SealedValue.keyId.
     */
    fun keyId(key: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(key).joinToString("") { "%02x".format(it) }
    fun encode(key: ByteArray): String = encoder.encodeToString(key)
    fun decode(key: String): ByteArray = decoder.decode(key).also { require(it.size == 32) }
    fun derive(password: String, salt: String): ByteArray {
        // The salt must be exactly 32 bytes written as lowercase hex; uppercase is rejected, and a
        // chunk such as "0a" becomes byte 10.
        require(salt.matches(Regex("[a-f0-9]{64}")))
        return pbkdf2Sha256(password, salt.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), ROUNDS)
    }

    fun seal(key: ByteArray, clear: ByteArray, aad: String, id: String = keyId(key)): SealedValue {
        require(key.size == 32)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Each seal draws a fresh 12-byte nonce; GCM must never reuse a nonce under the same key.
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad.toByteArray())
        // doFinal appends the 128-bit tag to the ciphertext, and v keeps its default of 1.
        return SealedValue(iv = encoder.encodeToString(cipher.iv), ciphertext = encoder.encodeToString(cipher.doFinal(clear)), keyId = id)
    }

    fun open(key: ByteArray, sealed: SealedValue, aad: String): ByteArray {
        // Sizes are capped before decoding; a 12-byte nonce is 16 Base64 characters. A wrong key,
        // different AAD or altered data makes doFinal throw.
        require(sealed.v == 1 && key.size == 32 && sealed.iv.length <= 32 && sealed.ciphertext.length <= 150_000)
        val nonce = decoder.decode(sealed.iv)
        require(nonce.size == 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad.toByteArray())
        return cipher.doFinal(decoder.decode(sealed.ciphertext))
    }

    /**
     * The envelope records the root's key id, not the password key's, so unwrap can verify what it
     * recovered.
     */
    fun wrap(root: ByteArray, passwordKey: ByteArray, owner: String) = seal(passwordKey, root, "kbe-vault-root-v1\n$owner", keyId(root))
    fun unwrap(envelope: SealedValue, passwordKey: ByteArray, owner: String): ByteArray {
        val root = open(passwordKey, envelope, "kbe-vault-root-v1\n$owner")
        require(root.size == 32 && keyId(root) == envelope.keyId)
        return root
    }

    fun sealSource(root: ByteArray, owner: String, id: String, config: SourceConfig): SealedValue {
        // The fifth and sixth fields are blanked before sealing
        val clean = config.copy(config.component1(), config.component2(), config.component3(), config.component4(), "", "")
        return seal(root, Gson().toJson(clean).toByteArray(), "kbe-source-v1\n$owner\n$id")
    }

    fun openSource(root: ByteArray, owner: String, id: String, sealed: SealedValue): SourceConfig {
        // A root with a different id is rejected before any decryption is attempted.
        require(sealed.keyId == keyId(root))
        val clear = open(root, sealed, "kbe-source-v1\n$owner\n$id").toString(Charsets.UTF_8)
        val config = Gson().fromJson(clear, SourceConfig::class.java)
        require(config.url.length <= 16_384 && config.username.length <= 2_048 && config.password.length <= 4_096 && config.epgUrl.length <= 16_384)
        // The same two fields are blanked again, so they stay empty on the opening path too.
        return config.copy(config.component1(), config.component2(), config.component3(), config.component4(), "", "")
    }
}
