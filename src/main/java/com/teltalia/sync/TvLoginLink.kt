/*
 * Builds and parses a TV sign-in link holding an id and a 32-byte key in its fragment; parse
 * reverses url's unpadded URL-safe Base64 and returns null if any check fails.
 */
package com.teltalia.sync

import android.net.Uri
import java.util.Base64

data class TvLoginLink(val id: String, val key: ByteArray) {
    val proof: String get() = SourceVault.keyId(key)
    val url: String get() = "https://app.example/tv-login#id=$id&key=${Base64.getUrlEncoder().withoutPadding().encodeToString(key)}"

    companion object {
        // Accepts the https link or the app scheme; id and key travel in the fragment as query pairs.
        fun parse(uri: Uri?) = runCatching {
            require(uri != null && (uri.scheme == "https" && uri.host == "app.example" && uri.path == "/tv-login" || uri.scheme == "teltalia" && uri.host == "tv-login"))
            // Reparsing the fragment as a query lets getQueryParameter read the pairs; a missing
            // fragment gives empty values, which fail the checks below.
            val values = Uri.parse("https://local.invalid/?${uri.encodedFragment.orEmpty()}")
            val id = values.getQueryParameter("id").orEmpty()
            val encoded = values.getQueryParameter("key").orEmpty()
            require(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}").matches(id))
            // 43 Base64 characters carry 258 bits, which is enough for 32 bytes, and the length is
            // checked again after decoding.
            require(Regex("[A-Za-z0-9_-]{43}").matches(encoded))
            TvLoginLink(id, Base64.getUrlDecoder().decode(encoded).also { require(it.size == 32) })
        }.getOrNull()
    }
}
