package com.teltalia.data

import com.google.gson.JsonParser
import com.teltalia.domain.AppRelease
import com.teltalia.domain.newerAppVersion
import com.teltalia.domain.versionParts
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

const val APP_RELEASE_MANIFEST = "https://downloads.example/releases.json"

/**
 * Accepts only HTTPS links on storage.example under /releases/android/, with no credentials or
 * fragment. The query must be absent or exactly "download=1".
 */
fun trustedAndroidUpdateUrl(value: String): Boolean {
    val url = value.toHttpUrlOrNull() ?: return false
    return url.isHttps && url.username.isEmpty() && url.password.isEmpty() && url.fragment == null &&
        url.host == "storage.example" && url.encodedPath.startsWith("/releases/android/") &&
        (url.encodedQuery == null || url.encodedQuery == "download=1")
}

fun parseAndroidRelease(json: String, current: String, channel: String = "android"): AppRelease? {
    require(channel == "android" || channel == "androidFireOs5")
    require(json.length <= 64 * 1024)
    val root = JsonParser.parseString(json).asJsonObject
    val row = root.getAsJsonObject(channel) ?: error("Missing Android release")
    val version = row["version"].asString
    require(
        listOf("version", "sha256", "filename", "downloadUrl").all {
            row[it]?.isJsonPrimitive == true && row[it].asJsonPrimitive.isString
        },
    )
    require(row["size"]?.let { it.isJsonPrimitive && it.asJsonPrimitive.isNumber } == true)
    // Gson returns the number's text, so fractional or out-of-range values such as 1.5 fail
    // toLongOrNull.
    val size = row["size"].asString.toLongOrNull() ?: error("Invalid release size")
    val sha256 = row["sha256"].asString
    val filename = row["filename"].asString
    val downloadUrl = row["downloadUrl"].asString
    // Size must be from 1 byte up to 1 GiB (1 shl 30 = 1,073,741,824).
    require(versionParts(version) != null && size in 1..(1L shl 30))
    require(Regex("^[a-f0-9]{64}$").matches(sha256))
    require(Regex("^[A-Za-z0-9._-]{1,180}$").matches(filename) && filename.endsWith(".apk") && filename.contains(version))
    require(trustedAndroidUpdateUrl(downloadUrl))
    // A release that is not newer than current gives null, while malformed input throws instead.
    return if (newerAppVersion(version, current)) AppRelease(version, size, sha256, filename, downloadUrl) else null
}
