@file:JvmName("AppReleaseKt")

package com.teltalia.domain

fun versionParts(value: String): List<Int>? {
    // Exactly three dot-separated groups of 1 to 5 digits, so toInt cannot overflow; "1.2" or
    // "v1.2.3" give null.
    if (!value.matches(Regex("^[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}$"))) return null
    return value.split('.').map { it.toInt() }
}

/** True when latest is a strictly higher major.minor.patch version than current. */
fun newerAppVersion(latest: String, current: String): Boolean {
    // An unparseable version on either side never counts as newer.
    val remote = versionParts(latest) ?: return false
    val local = versionParts(current) ?: return false
    for (index in 0 until 3) {
        if (remote[index] != local[index]) return remote[index] > local[index]
    }
    return false
}

/** Playback counts as finished once at least 95% of a known duration has been reached. */
fun reachedResumeEnd(position: Long, duration: Long): Boolean =
    duration > 0L && position.toDouble() / duration >= 0.95
