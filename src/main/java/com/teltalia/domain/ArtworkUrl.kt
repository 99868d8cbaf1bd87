/*
 * Rewrites original-size image.tmdb.org artwork URLs to a smaller size segment and returns any
 * other input, including unparsable text, unchanged.
 */
package com.teltalia.domain

import java.net.URI

fun artworkUrl(input: String, wide: Boolean = false, light: Boolean = false): String {
    val url = try {
        URI(input)
    } catch (_: Exception) {
        return input
    }
    // Relative URIs have no host and fail here, as do paths carrying a query or user info.
    val isOfficialTmdb = url.host.equals("image.tmdb.org", ignoreCase = true) &&
        url.rawQuery == null &&
        url.rawUserInfo == null &&
        url.path.orEmpty().startsWith("/t/p/original/")
    if (!isOfficialTmdb) return input
    // Example: wide and light picks w780, wide alone w1280, light alone w342, neither w500.
    val size = if (wide) if (light) "w780" else "w1280" else if (light) "w342" else "w500"
    return input.replaceFirst("/t/p/original/", "/t/p/$size/")
}
