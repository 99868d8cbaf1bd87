/*
 * Chooses which screen a remote search opens and turns live seek actions into commands.
 */
package com.teltalia.remote

fun remoteSearchDestination(screen: String): String = when (screen) {
    "movies", "series" -> screen
    else -> "search"
}

/**
 * "goLive" takes one field, "start", and its position is 0. "liveSeek" takes "start:position" with
 * position limited to 0..86,400,000, so "120:5000" gives (120, 5000). Anything else gives null.
 */
fun parseLiveSeek(action: String, value: String?): LiveSeekCommand? {
    if (action !in setOf("goLive", "liveSeek")) return null
    val parts = value?.split(':') ?: return null
    if (parts.size != if (action == "goLive") 1 else 2) return null
    val start = parts[0].toLongOrNull()?.takeIf { it >= 0L } ?: return null
    val position = if (action == "goLive") 0L else parts[1].toLongOrNull()?.takeIf { it in 0..86_400_000L } ?: return null
    return LiveSeekCommand(start, position)
}
