/*
 * Turns a JSON transfer text into a TransferRequest, and throws on any malformed input. Both the
 * top object and media must hold exactly the listed keys. Strings are capped in length and matched
 * against patterns, and numbers must be whole, non-negative and bounded.
 */
package com.teltalia.remote

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.teltalia.domain.MediaKind

fun parseTransferRequest(text: String): TransferRequest {
    require(text.length <= 3_500)
    val o = JsonParser.parseString(text).asJsonObject
    // Comparing whole key sets means a missing key and an extra key both fail.
    require(o.keySet() == setOf("id", "profileId", "media", "positionMs", "durationMs"))
    val m = o.getAsJsonObject("media")
    require(m.keySet() == setOf("sourceId", "remoteId", "kind", "parentId", "season", "episode"))
    val id = requireString(o, "id", 36)
    require(Regex("[a-f0-9-]{36}").matches(id))
    val profile = requireString(o, "profileId", 150)
    require(profile.isNotBlank())
    val source = requireString(m, "sourceId", 64)
    require(Regex("[a-f0-9]{64}").matches(source))
    val remote = requireString(m, "remoteId", 600)
    require(Regex("[A-Za-z0-9_.-]{1,600}").matches(remote))
    val parent = requireString(m, "parentId", 600)
    // An empty parentId is allowed, and any other value must match the remoteId pattern.
    require(parent.isEmpty() || Regex("[A-Za-z0-9_.-]{1,600}").matches(parent))
    // valueOf throws IllegalArgumentException for a kind name it does not know.
    val kind = MediaKind.valueOf(requireString(m, "kind", 10))
    require(kind in listOf(MediaKind.MOVIE, MediaKind.EPISODE))
    // Only an episode needs a parent.
    require(kind != MediaKind.EPISODE || parent.isNotBlank())
    return TransferRequest(
        id,
        profile,
        TransferReference(source, remote, kind, parent, requireNumber(m, "season", 100_000).toInt(), requireNumber(m, "episode", 100_000).toInt()),
        requireNumber(o, "positionMs", 1_000_000_000_000),
        requireNumber(o, "durationMs", 1_000_000_000_000)
    )
}

private fun requireString(j: com.google.gson.JsonObject, k: String, max: Int): String {
    val e = j.get(k)
    require(e.isJsonPrimitive && e.asJsonPrimitive.isString)
    val s = e.asString
    require(s.length <= max)
    return s
}

private fun requireNumber(j: com.google.gson.JsonObject, k: String, max: Long): Long {
    val e = j.get(k)
    require(e.isJsonPrimitive && e.asJsonPrimitive.isNumber)
    val d = e.asDouble
    // The value must be whole: 2.5 fails because it differs from 2.0, while 1e3 passes as 1000.
    require(d.isFinite() && d >= 0 && d <= max && d == d.toLong().toDouble())
    return d.toLong()
}
