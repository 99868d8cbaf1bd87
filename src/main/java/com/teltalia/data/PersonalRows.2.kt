package com.teltalia.data

import com.google.gson.JsonObject
import com.teltalia.sync.cloudHash

/**
 * Any thrown exception (a missing key, wrong JSON type or failed require) makes this return false,
 * so a key listed but absent also rejects the row.
 */
fun validPersonalRow(entity: String, value: JsonObject): Boolean = runCatching {
    val type = value.get("type").asString
    val fields = mapOf(
        "watch" to emptySet<String>(), "film" to setOf("group"),
        "epg" to setOf("guideHash", "label"),
        "reminder" to setOf("programme", "leadMinutes")
    )
    // Keys outside "type", "media", "localOnly" and the type's own fields reject the row.
    require(type in fields && value.keySet().all { it in (setOf("type", "media", "localOnly") + fields.getValue(type)) })
    val media = value.getAsJsonObject("media")
    val mediaFields = setOf("id", "sourceId", "remoteId", "kind", "title", "category", "year", "parentId", "season", "episode")
    require(media.keySet() == mediaFields)
    (mediaFields - setOf("season", "episode")).forEach {
        require(media.get(it).isJsonPrimitive && media.get(it).asJsonPrimitive.isString && media.get(it).asString.length <= 600)
    }
    listOf("season", "episode").forEach {
        val n = media.get(it).asDouble
        // Season and episode must be whole numbers from 0 to 100000, so 3.0 passes and 3.5 fails.
        require(n.isFinite() && n >= 0 && n <= 100_000 && n == n.toInt().toDouble())
    }
    val kind = media.get("kind").asString
    // A watch row takes MOVIE or SERIES, a film row takes MOVIE, and epg and reminder rows take
    // LIVE.
    require(if (type == "watch") kind in listOf("MOVIE", "SERIES") else kind == if (type == "film") "MOVIE" else "LIVE")
    val id = media.get("id").asString
    val sourceId = media.get("sourceId").asString
    val remoteId = media.get("remoteId").asString
    // An absent localOnly counts as false.
    val localOnly = value.get("localOnly")?.asBoolean == true
    var stableMedia = if (localOnly) {
        // Local-only rows may only reference the demo source and are keyed by a hash of the media id.
        require(type in listOf("watch", "film") && sourceId == "kbe-demo-v1")
        cloudHash(id)
    } else {
        require(sourceId.matches(Regex("[a-f0-9]{64}")))
        require(remoteId.none { it in ":/\\?#@" })
        // The id must be the hash of sourceId, kind and remoteId joined by newlines.
        require(id == cloudHash("$sourceId\n$kind\n$remoteId"))
        id
    }
    if (type == "film") {
        require(value.get("group").asString.matches(Regex("(?:separate:[a-f0-9]{64}|manual:[a-f0-9-]{36})")))
    }
    if (type == "epg") {
        require(value.get("guideHash").asString.matches(Regex("[a-f0-9]{64}")) && value.get("label").asString.length <= 300)
    }
    if (type == "reminder") {
        val programme = value.getAsJsonObject("programme")
        require(programme.keySet() == setOf("originalKey", "id", "title", "description", "guideHash", "start", "end"))
        listOf("originalKey", "id", "title", "description", "guideHash").forEach {
            require(programme.get(it).isJsonPrimitive && programme.get(it).asJsonPrimitive.isString &&
                programme.get(it).asString.length <= if (it == "description") 2000 else 600
            )
        }
        require(programme.get("originalKey").asString.isNotBlank() &&
            programme.get("guideHash").asString.matches(Regex("[a-f0-9]{64}"))
        )
        listOf("start", "end").forEach {
            val number = programme.get(it).asDouble
            require(number.isFinite() && number > 0 && number <= 1_000_000_000_000_000.0 && number == number.toLong().toDouble())
        }
        val start = programme.get("start").asLong
        val end = programme.get("end").asLong
        // End must fall after start and at most 86,400,000 later, and leadMinutes must be one of
        // the listed values.
        require(end > start && end - start <= 86_400_000L && value.get("leadMinutes").asInt in listOf(0, 5, 10, 15, 30, 60))
        // Reminders are keyed by media id plus originalKey, so one channel can hold several
        // reminders.
        stableMedia = cloudHash("$id\n${programme.get("originalKey").asString}")
    }
    entity == "personal:$type:$stableMedia"
}.getOrDefault(false)
