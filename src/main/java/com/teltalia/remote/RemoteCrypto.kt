/*
 * Provides the cryptographic helpers for the remote link: P-256 key pairs, an ECDH session key
 * hashed with a nonce and a label, HMAC-SHA256 tags, and AES-GCM encryption bound to associated
 * data. Byte values cross the API as Base64 strings, so callers pass encoded keys, nonces, IVs and
 * bodies. A derived session key can feed transport, which yields a second 32-byte key for encrypt
 * and decrypt.
 */
package com.teltalia.remote

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object RemoteCrypto {
    fun random(n: Int): ByteArray = ByteArray(n).also { SecureRandom().nextBytes(it) }

    fun encode(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

    fun decode(s: String): ByteArray {
        // Input of 16,000 characters or more fails here with IllegalArgumentException; malformed
        // Base64 also throws from the decoder.
        require(s.length < 16_000)
        return Base64.getDecoder().decode(s)
    }

    fun pairKey(): KeyPair = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()

    // Session key: SHA-256 over the ECDH secret, the peer's nonce and a fixed label.
    fun shared(privateKey: PrivateKey, peer: String, nonce: String): ByteArray {
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(decode(peer)))
        // A non-EC key fails this cast, and the next check rejects any curve whose field is not
        // 256 bits.
        val public = key as ECPublicKey
        require(public.params.curve.field.fieldSize == 256)
        val raw = KeyAgreement.getInstance("ECDH").apply {
            init(privateKey)
            doPhase(key, true)
        }.generateSecret()
        // The digest is always 32 bytes, whatever the nonce length, so it fits AES-256 and HMAC
        // keys.
        return MessageDigest.getInstance("SHA-256")
            .digest(raw + decode(nonce) + "KBE_REMOTE_V1".toByteArray())
    }

    fun mac(key: ByteArray, text: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return encode(mac.doFinal(text.toByteArray()))
    }

    fun equal(a: String, b: String): Boolean =
        runCatching { MessageDigest.isEqual(decode(a), decode(b)) }.getOrDefault(false)

    fun transport(key: ByteArray, session: String, boot: String): ByteArray =
        decode(mac(key, "transport|$session|$boot"))

    fun encrypt(key: ByteArray, aad: String, text: String): Map<String, String> {
        // A fresh IV each call; it is returned with the body because decrypt needs it.
        val iv = random(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad.toByteArray())
        return mapOf(
            "iv" to encode(iv),
            "body" to encode(cipher.doFinal(text.toByteArray())),
        )
    }

    fun decrypt(key: ByteArray, aad: String, iv: String, body: String): String {
        val nonce = decode(iv)
        require(nonce.size == 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad.toByteArray())
        // doFinal throws if the key, aad, IV or body differ from those used to encrypt.
        return String(cipher.doFinal(decode(body)))
    }
}
