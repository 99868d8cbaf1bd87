/*
 * Keeps per-profile personal data (watch marks, film grouping, guide overrides and reminders) as
 * validated JSON rows keyed by profile and entity, and builds local lookup tables from those rows.
 * The watch, guide, reminder and film methods build a portable media reference through reference
 * and store it with put, which validates the row and then notifies the catalogue. links maps each
 * live row's source fingerprint and remote id back to a local media id and refills the four
 * derived tables, but only when the catalogue revision pair has changed. SQL triggers stamp change
 * times that canReconcileGuide compares, and ids runs links before it reads.
 */
package com.teltalia.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.SourceKind
import com.teltalia.domain.stableId
import com.teltalia.sync.cloudHash
import com.teltalia.sync.sourceFingerprint

class PersonalRows(private val catalogue: CatalogDb) {
    private val db get() = catalogue.writableDatabase
    private val gson = Gson()
    /**
     * Holds the (discoveryRevision, frenchCacheVersion) pair from the last rebuild; it is null
     * until then, so the first links call always rebuilds.
     */
    private var revision: Pair<Long, Long>? = null

    init {
        // Every per-profile table references profiles(id) with ON DELETE CASCADE, and
        // personal_rows is keyed by (profile, entity), so a second write for the same pair
        // replaces the first.
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_rows(profile TEXT NOT NULL REFERENCES profiles(id) ON DELETE CASCADE,entity TEXT NOT NULL,data TEXT NOT NULL,deleted INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(profile,entity))")
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_links(profile TEXT NOT NULL REFERENCES profiles(id) ON DELETE CASCADE,entity TEXT NOT NULL,media TEXT NOT NULL,PRIMARY KEY(profile,entity,media))")
        db.execSQL("CREATE INDEX IF NOT EXISTS personal_link_media ON personal_links(profile,media)")
        db.execSQL("CREATE TABLE IF NOT EXISTS epg_overrides(profile TEXT NOT NULL REFERENCES profiles(id) ON DELETE CASCADE,media TEXT NOT NULL,guidehash TEXT NOT NULL,label TEXT NOT NULL,PRIMARY KEY(profile,media))")
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_reminders(profile TEXT NOT NULL REFERENCES profiles(id) ON DELETE CASCADE,entity TEXT NOT NULL,media TEXT NOT NULL,data TEXT NOT NULL,PRIMARY KEY(profile,entity))")
        db.execSQL("CREATE TABLE IF NOT EXISTS film_overrides(profile TEXT NOT NULL REFERENCES profiles(id) ON DELETE CASCADE,media TEXT NOT NULL,groupkey TEXT NOT NULL,PRIMARY KEY(profile,media))")
        db.execSQL("CREATE TABLE IF NOT EXISTS programme_observed(programme TEXT PRIMARY KEY,changed INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS personal_observed(profile TEXT NOT NULL,entity TEXT NOT NULL,changed INTEGER NOT NULL,PRIMARY KEY(profile,entity))")
        // (julianday('now') - 2440587.5) * 86400000 converts the current Julian day to
        // milliseconds since the Unix epoch, so both observed tables hold epoch-millisecond change
        // times.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS programme_observed_insert AFTER INSERT ON programmes BEGIN INSERT OR REPLACE INTO programme_observed VALUES(NEW.id,CAST((julianday('now')-2440587.5)*86400000 AS INTEGER)); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS programme_observed_update AFTER UPDATE ON programmes BEGIN INSERT OR REPLACE INTO programme_observed VALUES(NEW.id,CAST((julianday('now')-2440587.5)*86400000 AS INTEGER)); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS personal_observed_insert AFTER INSERT ON personal_rows BEGIN INSERT OR REPLACE INTO personal_observed VALUES(NEW.profile,NEW.entity,CAST((julianday('now')-2440587.5)*86400000 AS INTEGER)); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS personal_observed_update AFTER UPDATE ON personal_rows BEGIN INSERT OR REPLACE INTO personal_observed VALUES(NEW.profile,NEW.entity,CAST((julianday('now')-2440587.5)*86400000 AS INTEGER)); END")
        // Removing the observed stamp with the programme means canReconcileGuide returns false for
        // a programme that no longer exists.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS programme_observed_delete AFTER DELETE ON programmes BEGIN DELETE FROM programme_observed WHERE programme=OLD.id; END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS personal_observed_delete AFTER DELETE ON personal_rows BEGIN DELETE FROM personal_observed WHERE profile=OLD.profile AND entity=OLD.entity; END")
    }

    /**
     * Returns true only when the programme has an observed stamp that is at least as new as the
     * personal row's stamp; a missing personal stamp counts as 0. For example, programme 1000 and
     * row 900 give true, while a programme with no stamp gives false whatever the row holds.
     */
    fun canReconcileGuide(profile: String, entity: String, programmeId: String) =
        db.rawQuery(
            "SELECT CASE WHEN COALESCE((SELECT changed FROM programme_observed WHERE programme=?),0)>=COALESCE((SELECT changed FROM personal_observed WHERE profile=? AND entity=?),0) AND EXISTS(SELECT 1 FROM programme_observed WHERE programme=?) THEN 1 ELSE 0 END AS allowed",
            arrayOf(programmeId, profile, entity, programmeId)
        ).use {
            it.moveToFirst() && it.getInt(0) == 1
        }

    /**
     * Tombstoned rows are returned too, with deleted set to 1.
     */
    fun rows(profile: String) = db.rawQuery("SELECT entity,data,deleted FROM personal_rows WHERE profile=?", arrayOf(profile)).use {
        buildList { while (it.moveToNext()) add(PersonalRow(it.getString(0), it.getString(1), it.getInt(2))) }
    }

    /**
     * A deletion is written as a row with deleted=1 rather than removed, so the entity survives as
     * a tombstone that rows still returns.
     */
    fun put(profile: String, entity: String, value: JsonObject, deleted: Boolean = false) {
        // An invalid row throws here, before anything is written or the catalogue is notified.
        require(validPersonalRow(entity, value)) { "Donnée personnelle invalide" }
        db.execSQL("INSERT OR REPLACE INTO personal_rows VALUES(?,?,?,?)", arrayOf(profile, entity, value.toString(), if (deleted) 1 else 0))
        catalogue.personalChanged()
    }

    // Rebuilds the local link tables from the stored personal rows whenever the catalogue changes.
    fun links() {
        val version = catalogue.discoveryRevision.value to catalogue.frenchCacheVersion()
        if (revision == version) return
        // Demo sources are left out because local-only rows carry their media id directly; the
        // other sources are grouped by fingerprint so a row's sourceId can be looked up.
        val sources = catalogue.sources().filter { it.kind != SourceKind.DEMO }.groupBy { sourceFingerprint(it) }
        // The four derived tables are cleared and refilled inside one transaction, so a reader
        // never sees them half rebuilt.
        catalogue.transaction {
            db.execSQL("DELETE FROM personal_links")
            db.execSQL("DELETE FROM film_overrides")
            db.execSQL("DELETE FROM epg_overrides")
            db.execSQL("DELETE FROM personal_reminders")
            db.rawQuery("SELECT profile,entity,data FROM personal_rows WHERE deleted=0",null).use {
                while(it.moveToNext()) {
                    val value=JsonParser.parseString(it.getString(2)).asJsonObject
                    if(!validPersonalRow(it.getString(1),value)) continue
                    val media=value.getAsJsonObject("media")
                    // When no source or more than one source has this fingerprint, singleOrNull
                    // gives null, the local id becomes blank and the row is skipped.
                    val source=sources[media.get("sourceId").asString].orEmpty().singleOrNull()
                    val remote=media.get("remoteId").asString
                    // Local ids follow the shape each source kind uses for media ids: M3U as
                    // "sourceId:remote", Xtream and Jellyfin hashing "kind:remote".
                    val localId=when{
                        value.get("localOnly")?.asBoolean==true -> media.get("id").asString
                        source==null -> ""
                        source.kind==SourceKind.M3U -> "${source.id}:$remote"
                        else -> stableId(source.id,"${media.get("kind").asString}:$remote")
                    }
                    if(localId.isBlank()) continue
                    // Watch and film rows use INSERT ... SELECT FROM media, so nothing is written
                    // unless the media id exists locally; epg and reminder rows are written
                    // without that check.
                    if(value.get("type").asString=="watch") db.execSQL("INSERT OR IGNORE INTO personal_links SELECT ?,?,id FROM media WHERE id=?",arrayOf(it.getString(0),it.getString(1),localId))
                    else if(value.get("type").asString=="film") db.execSQL("INSERT OR REPLACE INTO film_overrides SELECT ?,id,? FROM media WHERE id=?",arrayOf(it.getString(0),value.get("group").asString,localId))
                    else if(value.get("type").asString=="epg") db.execSQL("INSERT OR REPLACE INTO epg_overrides VALUES(?,?,?,?)",arrayOf(it.getString(0),localId,value.get("guideHash").asString,value.get("label").asString))
                    else if(value.get("type").asString=="reminder") db.execSQL("INSERT OR REPLACE INTO personal_reminders VALUES(?,?,?,?)",arrayOf(it.getString(0),it.getString(1),localId,it.getString(2)))
                }
            }
        }
        // The revision is recorded only after the transaction block returns, so a rebuild that
        // throws is tried again on the next call.
        revision = version
    }

    fun ids(profile: String): Set<String> {
        links()
        return db.rawQuery("SELECT media FROM personal_links WHERE profile=?", arrayOf(profile)).use {
            buildSet { while (it.moveToNext()) add(it.getString(0)) }
        }
    }

    /**
     * Builds the entity key and JSON body for a media item: LIVE items are allowed only for epg
     * and reminder, and MOVIE or SERIES only for the other types.
     */
    private fun reference(m: Media, type: String, group: String? = null): Pair<String, JsonObject> {
        require(if (type in listOf("epg", "reminder")) m.kind == MediaKind.LIVE else m.kind in listOf(MediaKind.MOVIE, MediaKind.SERIES))
        val source = catalogue.sources().firstOrNull { it.id == m.sourceId } ?: error("Source indisponible")
        val local = source.kind == SourceKind.DEMO
        // Demo media is tagged with a fixed fingerprint and keeps its local id, while other media
        // gets a hash of fingerprint, kind and remote id, which validPersonalRow recomputes.
        val fingerprint = if (local) "kbe-demo-v1" else sourceFingerprint(source)
        // M3U media ids have the form "sourceId:remote", so for example "abc:42" gives the remote
        // id "42".
        val remote = if (source.kind == SourceKind.M3U) m.id.substringAfterLast(':') else m.remoteId
        val id = if (local) m.id else cloudHash("$fingerprint\n${m.kind.name}\n$remote")
        val ref = gson.toJsonTree(mapOf("id" to id, "sourceId" to fingerprint, "remoteId" to remote, "kind" to m.kind.name, "title" to m.title, "category" to m.category, "year" to m.year, "parentId" to "", "season" to m.season, "episode" to m.episode)).asJsonObject
        val value = JsonObject().apply { addProperty("type", type); group?.let { addProperty("group", it) }; add("media", ref); if (local) addProperty("localOnly", true) }
        // Local rows are keyed by a hash of the media id, matching the key that validPersonalRow
        // expects for localOnly rows.
        return "personal:$type:${if (local) cloudHash(id) else id}" to value
    }

    /**
     * Clearing a watch mark (value false) writes a tombstone for the same entity.
     */
    fun watch(profile: String, m: Media, value: Boolean) { val (entity, data) = reference(m, "watch"); put(profile, entity, data, !value) }

    fun guide(profile: String, m: Media, guideHash: String, label: String, deleted: Boolean = false) { val (entity, data) = reference(m, "epg"); data.addProperty("guideHash", guideHash); data.addProperty("label", label); put(profile, entity, data, deleted) }

    fun reminder(profile: String, m: Media, programme: ReminderProgramme, leadMinutes: Int, deleted: Boolean = false): String {
        val data = reference(m, "reminder").second
        data.add("programme", gson.toJsonTree(programme))
        data.addProperty("leadMinutes", leadMinutes)
        val media = data.getAsJsonObject("media").get("id").asString
        // The key hashes the media id together with the programme's originalKey, so each programme
        // on a channel gets its own reminder row; validPersonalRow derives the same key.
        val entity = "personal:reminder:${cloudHash("$media\n${programme.originalKey}")}"
        put(profile, entity, data, deleted)
        return entity
    }

    fun film(profile: String, m: Media, group: String, deleted: Boolean = false) { require(m.kind == MediaKind.MOVIE)
        val (entity, value) = reference(m, "film", group); put(profile, entity, value, deleted) }

}

/**
 * A missing field or a wrong JSON type throws inside runCatching and yields false rather than an
 * exception.
 */
fun validPersonalRow(entity: String, value: JsonObject): Boolean = runCatching {
    val type = value.get("type").asString
    val fields = mapOf(
        "watch" to emptySet<String>(), "film" to setOf("group"),
        "epg" to setOf("guideHash", "label"),
        "reminder" to setOf("programme", "leadMinutes")
    )
    // Rejects unknown types and any top-level key outside type, media, localOnly and the fields of
    // that type.
    require(type in fields && value.keySet().all { it in (setOf("type", "media", "localOnly") + fields.getValue(type)) })
    val media = value.getAsJsonObject("media")
    val mediaFields = setOf("id", "sourceId", "remoteId", "kind", "title", "category", "year", "parentId", "season", "episode")
    require(media.keySet() == mediaFields)
    (mediaFields - setOf("season", "episode")).forEach {
        require(media.get(it).isJsonPrimitive && media.get(it).asJsonPrimitive.isString && media.get(it).asString.length <= 600)
    }
    listOf("season", "episode").forEach {
        // Season and episode must be whole numbers from 0 to 100000, so 2.0 passes and 2.5 fails.
        val n = media.get(it).asDouble
        require(n.isFinite() && n >= 0 && n <= 100_000 && n == n.toInt().toDouble())
    }
    val kind = media.get("kind").asString
    // Watch rows accept MOVIE or SERIES, film rows accept only MOVIE, and epg and reminder rows
    // accept only LIVE.
    require(if (type == "watch") kind in listOf("MOVIE", "SERIES") else kind == if (type == "film") "MOVIE" else "LIVE")
    val id = media.get("id").asString
    val sourceId = media.get("sourceId").asString
    val remoteId = media.get("remoteId").asString
    val localOnly = value.get("localOnly")?.asBoolean == true
    var stableMedia = if (localOnly) {
        // Local-only rows may only reference the demo source and are keyed by a hash of the media id.
        require(type in listOf("watch", "film") && sourceId == "kbe-demo-v1")
        cloudHash(id)
    } else {
        // A shared row needs a 64-character hex fingerprint, a remote id free of URL delimiter
        // characters, and an id equal to the recomputed hash, so the id cannot point at other
        // media.
        require(sourceId.matches(Regex("[a-f0-9]{64}")))
        require(remoteId.none { it in ":/\\?#@" })
        require(id == cloudHash("$sourceId\n$kind\n$remoteId"))
        id
    }
    if (type == "film") {
        // The group must be "separate:" followed by 64 hex characters, or "manual:" followed by 36
        // characters of hex digits and dashes.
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
            // Start and end must be positive whole numbers no greater than 10^18.
            require(number.isFinite() && number > 0 && number <= 1_000_000_000_000_000.0 && number == number.toLong().toDouble())
        }
        val start = programme.get("start").asLong
        val end = programme.get("end").asLong
        // The end must come after the start, and the programme may last at most 86,400,000 ms (one
        // day); the lead time must be one of six preset minute values.
        require(end > start && end - start <= 86_400_000L && value.get("leadMinutes").asInt in listOf(0, 5, 10, 15, 30, 60))
        stableMedia = cloudHash("$id\n${programme.get("originalKey").asString}")
    }
    // Only a key that matches the content is accepted, so a row cannot be stored under another
    // entity's key.
    entity == "personal:$type:$stableMedia"
}.getOrDefault(false)
