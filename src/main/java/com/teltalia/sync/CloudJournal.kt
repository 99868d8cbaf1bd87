package com.teltalia.sync

import com.teltalia.domain.Source
import java.security.MessageDigest

/**
 * Surrounding spaces and trailing slashes are ignored, so "a/" and "a" hash alike. Username is not
 * included.
 */
fun sourceFingerprint(source: Source): String =
    cloudHash("${source.kind.name}\n${source.config.url.trim().trimEnd('/')}")

/**
 * Lowercase hex, always 64 characters.
 */
internal fun cloudHash(text: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
