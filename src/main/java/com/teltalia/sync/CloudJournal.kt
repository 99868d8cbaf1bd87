/*
 * Keeps a two-way change journal between the local catalog and a cloud store. Triggers created at
 * construction record each local insert, update or delete in cloud_dirty, except while the
 * applying flag is '1'. outbox turns dirty keys into CloudChange payloads, resolving media into
 * source-independent references and sealing source configs. acknowledge moves sent changes into
 * cloud_heads. receive applies incoming CloudRow records by last-writer-wins on (changed, token),
 * keeping unresolvable rows in cloud_pending and rejected ones in cloud_invalid.
 */
package com.teltalia.sync

import android.database.sqlite.SQLiteException
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.teltalia.data.AvatarStore
import com.teltalia.data.CatalogDb
import com.teltalia.data.Settings
import com.teltalia.data.SettingsStore
import com.teltalia.data.validPersonalRow
import com.teltalia.domain.MediaKind
import com.teltalia.domain.PersonalGroup
import com.teltalia.domain.PlaybackState
import com.teltalia.domain.Profile
import com.teltalia.domain.SeriesFollow
import com.teltalia.domain.Source
import com.teltalia.domain.SourceFailure
import com.teltalia.domain.SourceKind
import com.teltalia.domain.categoryKey
import com.teltalia.domain.stableId
import com.teltalia.domain.validProfileTheme
import com.teltalia.domain.validSeasonNotificationKey
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException

fun sourceFingerprint(source: Source): String =
    cloudHash("${source.kind.name}\n${source.config.url.trim().trimEnd('/')}")

/**
 * Returns the lowercase hex SHA-256 of the UTF-8 text, always 64 characters.
 */
internal fun cloudHash(text: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/**
 * seedExisting marks existing per-profile data dirty on the first construction only. sourceKey
 * supplies the vault key or null. With null, source rows are held back from outbox, and received
 * source upserts stay pending.
 */
class CloudJournal(
    val db: CatalogDb,
    private val settings: SettingsStore,
    seedExisting: Boolean = false,
    private val ownerId: String = "",
    private val sourceKey: () -> ByteArray? = { null }
) {
    private val gson = Gson()
    // Evaluated on each use rather than stored.
    private val sql get() = db.writableDatabase
    private fun run(query: String, vararg args: Any?) = sql.execSQL(query, args)
    // Every column is read as a string, with null becoming empty, so callers parse and compare
    // text.
    private fun rows(query: String, vararg args: String): List<Map<String, String>> = sql.rawQuery(query, args).use { c ->
        buildList { while (c.moveToNext()) add(c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)).orEmpty() }) }
    }

    init {
        run("CREATE TABLE IF NOT EXISTS cloud_control(key TEXT PRIMARY KEY,value TEXT NOT NULL)")
        // Every trigger checks this flag, so the row must exist before any trigger is created.
        run("INSERT OR IGNORE INTO cloud_control VALUES('applying','0')")
        // cloud_dirty holds unsent local edits and cloud_heads the latest version known from the
        // server. Both are keyed by collection, profile and entity, with a changed time and token
        // for ordering.
        for (table in listOf("cloud_dirty", "cloud_heads")) run("CREATE TABLE IF NOT EXISTS $table(collection TEXT,profile TEXT,entity TEXT,changed INTEGER,token TEXT,PRIMARY KEY(collection,profile,entity))")
        // Stores remote rows that cannot be applied yet, as JSON, for retryPending.
        run("CREATE TABLE IF NOT EXISTS cloud_pending(collection TEXT,profile TEXT,entity TEXT,data TEXT,PRIMARY KEY(collection,profile,entity))")
        // Caches the last reference built for each local media id, so a reference can still be
        // sent after the media row is gone.
        run("CREATE TABLE IF NOT EXISTS cloud_media(local TEXT PRIMARY KEY,reference TEXT NOT NULL)")
        run("CREATE TABLE IF NOT EXISTS cloud_settings(profile TEXT PRIMARY KEY,data TEXT NOT NULL)")
        // Links a local source id to its remote entity id; the UNIQUE constraint allows one local
        // source per remote id.
        run("CREATE TABLE IF NOT EXISTS cloud_source_links(local TEXT PRIMARY KEY,remote TEXT UNIQUE)")
        // Holds the sourceHash last confirmed by the server, used by outbox to skip unchanged
        // sources.
        run("CREATE TABLE IF NOT EXISTS cloud_source_hashes(local TEXT PRIMARY KEY,value TEXT NOT NULL)")
        run("CREATE TABLE IF NOT EXISTS cloud_remote_preferences(profile TEXT PRIMARY KEY,data TEXT NOT NULL)")
        // Records rows that failed validation, with the revision they arrived at.
        run("CREATE TABLE IF NOT EXISTS cloud_invalid(collection TEXT,profile TEXT,entity TEXT,revision INTEGER,PRIMARY KEY(collection,profile,entity))")
        // Touching the personal store makes sure its table exists before triggers are attached to it.
        db.personal
        initTriggers("personal_rows", "preference", "ROW.profile", "ROW.entity", "OLD.data!=NEW.data OR OLD.deleted!=NEW.deleted")
        // Triggers only see later edits, so existing personal rows are marked once, except those
        // flagged localOnly.
        if (control("personal_seeded").isBlank()) {
            db.profiles().forEach { profile -> db.personal.rows(profile.id).forEach { if (JsonParser.parseString(it.data).asJsonObject.get("localOnly")?.asBoolean != true) mark("preference", profile.id, it.entity) } }
            run("INSERT OR REPLACE INTO cloud_control VALUES('personal_seeded','1')")
        }
        initTriggers("profiles", "profile", "ROW.id", "ROW.id", "OLD.payload!=NEW.payload")
        initTriggers("states", "favorite", "ROW.profile", "ROW.media", "OLD.favorite!=NEW.favorite")
        initTriggers("states", "progress", "ROW.profile", "ROW.media", "OLD.position!=NEW.position OR OLD.duration!=NEW.duration OR OLD.watched!=NEW.watched OR OLD.continue_hidden!=NEW.continue_hidden")
        initTriggers("series_follows", "follow", "ROW.profile", "ROW.series", "OLD.following!=NEW.following")
        initTriggers("season_reads", "season_read", "ROW.profile", "ROW.entity")
        // One-time migration that drops all season_read heads, pending and invalid rows and sets
        // the cursor to 0.
        if (control("season_reads_schema").isBlank()) { for (table in listOf("cloud_heads", "cloud_pending", "cloud_invalid")) { run("DELETE FROM $table WHERE collection='season_read'") }; run("INSERT OR REPLACE INTO cloud_control VALUES('cursor','0')"); run("INSERT OR REPLACE INTO cloud_control VALUES('season_reads_schema','1')") }
        initTriggers("hidden", "hidden", "ROW.profile", "ROW.category")
        initTriggers("personal_groups", "group", "ROW.profile", "ROW.id")
        // Sources belong to the account rather than a profile, so their profile key is the
        // constant '__account__'.
        initTriggers("sources", "source", "'__account__'", "ROW.id", "OLD.name!=NEW.name OR OLD.kind!=NEW.kind OR OLD.active!=NEW.active OR OLD.config!=NEW.config")
        // Existing data is marked only when seedExisting is true. The seeded flag is set
        // afterwards in every case, so a later construction with seedExisting does not seed again.
        if (control("seeded").isBlank() && seedExisting) db.transaction {
            db.profiles().forEach { profile ->
                mark("profile", profile.id, profile.id)
                // Marks only states that the insert triggers would record: favorites, and progress
                // with a position, watched flag or hidden flag.
                db.states(profile.id, false).values.forEach { if (it.favorite) mark("favorite", profile.id, it.mediaId); if (it.positionMs > 0 || it.watched || it.continueHidden) mark("progress", profile.id, it.mediaId) }
                db.seasonReads(profile.id).forEach { mark("season_read", profile.id, it) }
                db.follows(profile.id).keys.forEach { mark("follow", profile.id, it) }; db.hidden(profile.id).forEach { mark("hidden", profile.id, it) }
                db.groups(profile.id).forEach { mark("group", profile.id, it.id) }
            }
        }
        run("INSERT OR REPLACE INTO cloud_control VALUES('seeded','1')")
        if (control("source_seeded").isBlank()) { db.sources().filter { it.kind != SourceKind.DEMO }.forEach { mark("source", "__account__", it.id) }; run("INSERT OR REPLACE INTO cloud_control VALUES('source_seeded','1')") }
    }

    // Local edits are recorded in cloud_dirty, except while remote changes are being applied.
    private fun initTriggers(table: String, collection: String, profile: String, entity: String, condition: String = "1") {
        // Creates one AFTER trigger per event. UPDATE fires only when the condition holds, INSERT
        // for favorite and progress only for non-default rows, and DELETE always.
        for ((event, row) in listOf("INSERT" to "NEW", "UPDATE" to "NEW", "DELETE" to "OLD")) {
            // season_read has no delete trigger, so removing a season read is not queued.
            if (collection == "season_read" && event == "DELETE") continue
            val actualProfile = profile.replace("ROW", row); val actualEntity = entity.replace("ROW", row)
            // changed is the current time in ms, or the previous changed plus one when that is
            // larger. For example, a stored 1000 and a clock reading of 995 give 1001. The token
            // is 32 random hex characters.
            run(
                "CREATE TRIGGER IF NOT EXISTS cloud_${table}_${collection}_${event.lowercase()} AFTER $event ON $table " +
                    "WHEN (SELECT value FROM cloud_control WHERE key='applying')='0' AND (${if (event == "UPDATE") condition else if (event == "INSERT" && collection == "favorite") "NEW.favorite=1" else if (event == "INSERT" && collection == "progress") "NEW.position>0 OR NEW.watched=1 OR NEW.continue_hidden=1" else "1"}) BEGIN " +
                    "INSERT OR REPLACE INTO cloud_dirty SELECT '$collection',$actualProfile,$actualEntity,MAX(CAST((julianday('now')-2440587.5)*86400000 AS INTEGER),COALESCE((SELECT changed+1 FROM cloud_dirty WHERE collection='$collection' AND profile=$actualProfile AND entity=$actualEntity),0)),lower(hex(randomblob(16))); END"
            )
        }
    }
    // Returns an empty string for a missing key, which callers treat as not yet done.
    private fun control(key: String) = rows("SELECT value FROM cloud_control WHERE key=?", key).firstOrNull()?.get("value").orEmpty()

    // Unlike the triggers, mark takes the device clock as is and does not step past an existing
    // changed value.
    private fun mark(collection: String, profile: String, entity: String) = run("INSERT OR REPLACE INTO cloud_dirty VALUES(?,?,?,?,?)", collection, profile, entity, System.currentTimeMillis(), UUID.randomUUID().toString())
    // Stores the settings JSON without the listed device-level fields and queues the profile's
    // 'settings' preference. outbox later sends this stored JSON.
    fun recordSettings(s: Settings) = db.transaction { val json = gson.toJsonTree(s).asJsonObject; listOf("profile", "syncHours", "accent", "downloadWifiOnly", "videoQuotaGiB", "cleanupDays", "liveBufferMinutes").forEach(json::remove); run("INSERT OR REPLACE INTO cloud_settings VALUES(?,?)", s.profile, json.toString()); mark("preference", s.profile, "settings") }

    // Builds a source-independent descriptor whose id hashes the source fingerprint, kind and
    // remote id; for M3U the remote id is the part of the local id after the last colon. Each
    // built reference is cached. When the media or its non-DEMO source is missing, the cached copy
    // is returned, or null.
    private fun reference(id: String): JsonObject? {
        val media = db.media(id); val source = media?.let { local -> db.sources().find { it.id == local.sourceId && it.kind != SourceKind.DEMO } }
        if (media != null && source != null) {
            val remoteId = if (source.kind == SourceKind.M3U) media.id.substringAfterLast(':') else media.remoteId; val stableSource = sourceFingerprint(source); val parent = db.media(media.parentId)
            return gson.toJsonTree(mapOf("id" to cloudHash("$stableSource\n${media.kind}\n$remoteId"), "sourceId" to stableSource, "remoteId" to remoteId, "kind" to media.kind.name, "title" to media.title, "category" to media.category, "year" to media.year, "parentId" to (parent?.remoteId ?: ""), "season" to media.season, "episode" to media.episode)).asJsonObject.also { run("INSERT OR REPLACE INTO cloud_media VALUES(?,?)", id, it.toString()) }
        }
        return rows("SELECT reference FROM cloud_media WHERE local=?", id).firstOrNull()?.get("reference")?.let { JsonParser.parseString(it).asJsonObject }
    }
    // Reads dirty rows, oldest changed first, with the limit clamped to 1..100. Source rows are
    // excluded while no key is available. Rows whose payload cannot be built are deleted from
    // cloud_dirty and skipped.
    fun outbox(limit: Int = 50) = db.transaction { val key = sourceKey(); rows("SELECT * FROM cloud_dirty " + (if (key == null) "WHERE collection!='source'" else "") + " ORDER BY changed LIMIT ${limit.coerceIn(1, 100)}").mapNotNull { row ->
        val collection = row["collection"]!!; val profile = row["profile"]!!; val localEntity = row["entity"]!!; var entity = localEntity; var deleted = false; var payload = JsonObject()
        when (collection) {
            "profile" -> db.profiles().find { it.id == localEntity }.let { deleted = it == null; if (it != null) payload = gson.toJsonTree(it).asJsonObject.apply { remove("id") } }
            "season_read" -> payload.addProperty("read", true)
            "source" -> {
                val source = db.sources().find { it.id == localEntity }
                if (source?.kind == SourceKind.DEMO) { run("DELETE FROM cloud_dirty WHERE collection='source' AND entity=?", localEntity); return@mapNotNull null }
                // A source restored from the cloud keeps its linked remote entity id.
                entity = rows("SELECT remote FROM cloud_source_links WHERE local=?", localEntity).firstOrNull()?.get("remote") ?: localEntity; deleted = source == null
                if (source != null) { val hash = source.sourceHash(); if (rows("SELECT value FROM cloud_source_hashes WHERE local=?", localEntity).firstOrNull()?.get("value") == hash) { run("DELETE FROM cloud_dirty WHERE collection='source' AND entity=? AND token=?", localEntity, row["token"]); return@mapNotNull null }; val localFile = source.config.url.startsWith("content://"); payload.addProperty("name", source.name); payload.addProperty("kind", source.kind.name); payload.addProperty("active", source.active); payload.addProperty("localFile", localFile); payload.add("sealed", gson.toJsonTree(SourceVault.sealSource(key!!, ownerId, entity, if (localFile) source.config.copy(url = "") else source.config))) }
            }
            "preference" -> if (localEntity.startsWith("personal:")) { val stored = rows("SELECT data,deleted FROM personal_rows WHERE profile=? AND entity=?", profile, localEntity).firstOrNull(); val value = stored?.get("data")?.let { JsonParser.parseString(it).asJsonObject }; if (value == null || value.get("localOnly")?.asBoolean == true || !validPersonalRow(localEntity, value)) { run("DELETE FROM cloud_dirty WHERE collection='preference' AND profile=? AND entity=? AND token=?", profile, localEntity, row["token"]); return@mapNotNull null }; payload.add("value", value); deleted = stored?.getValue("deleted") == "1" } else payload.add("value", rows("SELECT data FROM cloud_settings WHERE profile=?", profile).firstOrNull()?.get("data")?.let { JsonParser.parseString(it) } ?: JsonObject())
            "hidden" -> { payload.addProperty("kind", localEntity.substringBefore("::")); payload.addProperty("category", localEntity.substringAfter("::")); deleted = localEntity !in db.hidden(profile) }
            "group" -> db.groups(profile).find { it.id == localEntity }.let { group -> deleted = group == null; if (group != null) { val sources = mutableListOf<String>(); val refs = JsonArray(); group.mediaIds.mapNotNull(::reference).forEach { item -> val sourceId = item["sourceId"].asString; val index = sources.indexOf(sourceId).takeIf { it >= 0 } ?: sources.size.also { sources += sourceId }; refs.add(gson.toJsonTree(listOf(index, item["kind"].asString, item["remoteId"].asString))) }; payload.addProperty("name", group.name); payload.add("sources", gson.toJsonTree(sources)); payload.add("members", refs) } }
            "follow", "progress", "favorite" -> {
                // Without a reference the change cannot be addressed remotely, so the dirty row is
                // discarded.
                val ref = reference(localEntity) ?: run { run("DELETE FROM cloud_dirty WHERE collection=? AND profile=? AND entity=? AND token=?", collection, profile, localEntity, row["token"]); return@mapNotNull null }
                // The entity becomes the reference id, so every device addresses the same media
                // under the same key.
                entity = ref["id"].asString; payload.add("media", ref); if (collection == "follow") payload.addProperty("following", db.follows(profile)[localEntity]?.following == true) else { val state = db.state(profile, localEntity) ?: PlaybackState(profile, localEntity); if (collection == "favorite") payload.addProperty("value", state.favorite) else { payload.addProperty("positionMs", state.positionMs); payload.addProperty("durationMs", state.durationMs); payload.addProperty("watched", state.watched); payload.addProperty("continueHidden", state.continueHidden) } }
            }
        }
        // localEntity is kept for acknowledge. Changes are then accepted in order up to 4,000,000
        // bytes of JSON. One over 1,050,000 bytes ends the batch, and throws SourceFailure if it
        // comes first.
        QueuedChange(CloudChange(collection, profile, entity, payload, deleted, row["changed"]!!.toLong(), row["token"]!!), localEntity)
    }.let { changes -> val accepted = mutableListOf<QueuedChange>(); var bytes = 0; for (change in changes) { val size = gson.toJson(change.change).toByteArray(Charsets.UTF_8).size; if (size > 1_050_000) { if (accepted.isEmpty()) throw SourceFailure("Un profil ou groupe dépasse la limite de synchronisation. Réduisez son image ou sa sélection. Les données locales sont conservées."); break }; if (bytes + size > 4_000_000) break; accepted += change; bytes += size }; accepted } }

    // Deletes a dirty row only while its token still matches, so an edit made after outbox stays
    // queued.
    fun acknowledge(changes: List<QueuedChange>) = db.transaction { changes.forEach { item -> val change = item.change
        // The hash is stored only when the decrypted sent payload still describes the current
        // source, so a later local edit is not treated as confirmed.
        if (change.collection == "source") db.sources().find { it.id == item.localEntity }?.let { source -> val config = if (change.deleted) null else runCatching { SourceVault.openSource(sourceKey()!!, ownerId, change.entityId, gson.fromJson(change.payload.get("sealed"), SealedValue::class.java)) }.getOrNull(); if (config != null) { val next = source.sourceHash(); val sealed = change.payload; if (next == source.copy(name = sealed["name"].asString, kind = SourceKind.valueOf(sealed["kind"].asString), config = config, active = sealed["active"].asBoolean).sourceHash()) run("INSERT OR REPLACE INTO cloud_source_hashes VALUES(?,?)", source.id, source.sourceHash()) } }
        run("INSERT OR REPLACE INTO cloud_heads VALUES(?,?,?,?,?)", change.collection, change.profileId, change.entityId, change.changedMs, change.operationId); run("DELETE FROM cloud_dirty WHERE collection=? AND profile=? AND entity=? AND token=?", change.collection, change.profileId, item.localEntity, change.operationId) } }

    private fun Source.sourceHash() = cloudHash(gson.toJson(mapOf("name" to name, "kind" to kind.name, "active" to active, "config" to config.copy(url = if (config.url.startsWith("content://")) "" else config.url, password = "", token = ""))))

    // Tries every local source with the same fingerprint. Ids are 'sourceId:remote' for M3U,
    // stableId(source, remote) for Jellyfin and stableId(source, 'KIND:remote') otherwise. Returns
    // an id only when exactly one such media exists; several matches give null.
    private fun resolve(ref: JsonObject?, sources: Map<String, List<Source>>): String? { val remote = ref?.get("remoteId")?.asString ?: return null; val kind = ref["kind"]?.asString ?: return null; val matches = sources[ref["sourceId"]?.asString].orEmpty().map { if (it.kind == SourceKind.M3U) "${it.id}:$remote" else stableId(it.id, if (it.kind == SourceKind.JELLYFIN) remote else "$kind:$remote") }.filter { rows("SELECT 1 FROM media WHERE id=? AND kind=?", it, kind).isNotEmpty() }; if (matches.isNotEmpty()) return matches.singleOrNull(); if (kind != "EPISODE") return null
        // Episodes unknown locally are created under their series when that series is known.
        if (remote.length !in 1..600) return null; val seriesSource = sources[ref["sourceId"]?.asString].orEmpty().filter { it.kind == SourceKind.XTREAM || it.kind == SourceKind.JELLYFIN }.singleOrNull() ?: return null
        // parentId carries the series' remote id, as written by reference.
        val seriesRemote = ref["parentId"]?.asString ?: return null; if (seriesRemote.length !in 1..600) return null
        // The episode is created only when the parent exists locally as a SERIES.
        val seriesId = stableId(seriesSource.id, if (seriesSource.kind == SourceKind.JELLYFIN) seriesRemote else "SERIES:$seriesRemote"); val series = db.media(seriesId) ?: return null; if (series.kind != MediaKind.SERIES) return null
        val id = stableId(seriesSource.id, if (seriesSource.kind == SourceKind.JELLYFIN) remote else "EPISODE:$remote"); val title = ref["title"]?.asString?.take(500)?.ifBlank { null } ?: series.title
        // The episode copies the series row with its own id, title, parent and clamped season and
        // episode numbers.
        val episode = series.copy(id = id, remoteId = remote, kind = MediaKind.EPISODE, title = title, category = "", durationMs = 0L, parentId = series.id, season = (ref["season"]?.asInt ?: 0).coerceIn(0, 10_000), episode = (ref["episode"]?.asInt ?: 0).coerceIn(0, 100_000), added = 0L)
        db.putMedia(listOf(episode)); return id
    }

    // Returns whether any row was applied. The source map is rebuilt after each applied source
    // change, so later rows in the same batch resolve against it.
    fun receive(changes: List<CloudRow>, advance: Boolean = true) = db.transaction { var touched = false; var sources = sourcesFp()
        run("UPDATE cloud_control SET value='1' WHERE key='applying'")
        // Each remote row runs in its own savepoint so an invalid row is rolled back alone.
        try { changes.forEach { change -> sql.execSQL("SAVEPOINT cloud_record"); try {
            // Any failure other than SQLiteException or cancellation rolls back only this row,
            // records it in cloud_invalid and removes it from pending. Those two are rethrown and
            // abort the whole transaction.
            require(change.profile_id.length in 1..150 && change.entity_id.length in 1..600)
            // The row is stale when the head has a later changed, or the same changed and a token
            // that is greater or equal. For example, head (1000, 'b') beats incoming (1000, 'a').
            val head = rows("SELECT changed,token FROM cloud_heads WHERE collection=? AND profile=? AND entity=?", change.collection, change.profile_id, change.entity_id).firstOrNull(); if (head.newer(change)) { run("DELETE FROM cloud_pending WHERE collection=? AND profile=? AND entity=?", change.collection, change.profile_id, change.entity_id); return@forEach }
            val local = if (change.payload.has("media")) resolve(change.payload.getAsJsonObject("media"), sources) else if (change.collection == "source") (rows("SELECT local FROM cloud_source_links WHERE remote=?", change.entity_id).firstOrNull()?.get("local") ?: change.entity_id) else change.entity_id
            // A newer local edit wins; the row is dropped and the local change stays queued.
            if (local != null && rows("SELECT changed,token FROM cloud_dirty WHERE collection=? AND profile=? AND entity=?", change.collection, change.profile_id, local).firstOrNull().newer(change)) { run("DELETE FROM cloud_pending WHERE collection=? AND profile=? AND entity=?", change.collection, change.profile_id, change.entity_id); return@forEach }
            // A false result from apply leaves the row pending, to be retried later.
            if (apply(change, local, sources)) { run("INSERT OR REPLACE INTO cloud_heads VALUES(?,?,?,?,?)", change.collection, change.profile_id, change.entity_id, change.changed_ms, change.operation_id); run("DELETE FROM cloud_pending WHERE collection=? AND profile=? AND entity=?", change.collection, change.profile_id, change.entity_id); if (local != null) run("DELETE FROM cloud_dirty WHERE collection=? AND profile=? AND entity=?", change.collection, change.profile_id, local); touched = true; if (change.collection == "source") sources = sourcesFp() }
            else run("INSERT OR REPLACE INTO cloud_pending VALUES(?,?,?,?)", change.collection, change.profile_id, change.entity_id, gson.toJson(change))
        } catch (error: Exception) { if (error is SQLiteException || error is CancellationException) throw error; sql.execSQL("ROLLBACK TO cloud_record"); run("INSERT OR REPLACE INTO cloud_invalid VALUES(?,?,?,?)", change.collection, change.profile_id, change.entity_id, change.revision); run("DELETE FROM cloud_pending WHERE collection=? AND profile=? AND entity=?", change.collection, change.profile_id, change.entity_id) } finally { sql.execSQL("RELEASE cloud_record") } }
            // The cursor moves to the highest revision even when rows went pending or invalid.
            // retryPending passes false. The finally block always clears applying.
            if (advance && changes.isNotEmpty()) run("INSERT OR REPLACE INTO cloud_control VALUES('cursor',?)", changes.maxOf { it.revision }.toString()) } finally { run("UPDATE cloud_control SET value='0' WHERE key='applying'") }
        touched }

    private fun sourcesFp() = db.sources().filter { it.kind != SourceKind.DEMO }.groupBy(::sourceFingerprint)

    // Null, meaning no stored row, never counts as newer.
    private fun Map<String, String>?.newer(change: CloudRow) = this != null && (this["changed"]!!.toLong() > change.changed_ms || (this["changed"]!!.toLong() == change.changed_ms && this["token"]!! >= change.operation_id))

    // Retries the oldest 100 pending rows without moving the cursor.
    fun retryPending() = receive(rows("SELECT data FROM cloud_pending ORDER BY rowid LIMIT 100").map { gson.fromJson(it["data"], CloudRow::class.java) }, false)

    // Returns false when the row must wait, true when it was applied or ignored. A failed require
    // sends it to cloud_invalid.
    private fun apply(change: CloudRow, local: String?, sources: Map<String, List<Source>>): Boolean { val p = change.payload
        // Sealed data from another key id waits. The source is matched by linked id or by a unique
        // kind, URL and username. If the received config equals the existing one with secrets
        // blanked, local credentials and syncedAt are kept; otherwise syncedAt is 0. Local-file
        // sources are stored inactive with an error message.
        if (change.collection == "source") { require(change.profile_id == "__account__"); val target = rows("SELECT local FROM cloud_source_links WHERE remote=?", change.entity_id).firstOrNull()?.get("local") ?: change.entity_id; if (change.deleted) db.deleteSource(target) else { val key = sourceKey() ?: return false; val sealed = gson.fromJson(p["sealed"], SealedValue::class.java); if (sealed.keyId != SourceVault.keyId(key)) return false; val config = SourceVault.openSource(key, ownerId, change.entity_id, sealed); val kind = SourceKind.valueOf(p["kind"].asString); require(kind != SourceKind.DEMO); val localFile = p["localFile"]?.asBoolean == true; require(localFile || config.url.startsWith("https://") || config.url.startsWith("http://")); val all = db.sources(); val existing = all.firstOrNull { it.id == target } ?: all.filter { it.kind == kind && it.config.url == config.url && it.config.username == config.username }.singleOrNull(); val id = existing?.id ?: change.entity_id; val incoming = Source(id, p["name"].asString.take(100), kind, config, p["active"]?.asBoolean == true && !localFile); val sameConfiguration = existing != null && existing.config.copy(password = "", token = "") == config; val restored = incoming.copy(config = if (sameConfiguration) existing!!.config else config, syncedAt = if (sameConfiguration) existing!!.syncedAt else 0, error = if (localFile) "Sélectionnez le fichier local sur cet appareil." else ""); if (existing == null) db.putSource(restored) else db.updateSource(restored); run("INSERT OR REPLACE INTO cloud_source_links VALUES(?,?)", id, change.entity_id); run("INSERT OR REPLACE INTO cloud_source_hashes VALUES(?,?)", id, restored.sourceHash()) }; return true }
        // A deletion of "main" is ignored, and "main" is never a child profile.
        if (change.collection == "profile") { if (change.deleted) { if (change.profile_id != "main") { db.clearSeasonReads(change.profile_id); sql.delete("profiles", "id=?", arrayOf(change.profile_id)) }; return true }; require(p["name"].asString.length <= 40 && AvatarStore.validate(p["avatar"]?.takeUnless { it.isJsonNull }?.asString) && validProfileTheme(p["themeId"]?.takeUnless { it.isJsonNull }?.asString) && (p["pinHash"]?.asString ?: "").length <= 250 && (p["pinSalt"]?.asString ?: "").length <= 100); val profile = Profile(change.profile_id, p["name"].asString, change.profile_id != "main" && p["child"].asBoolean, p["pinHash"]?.asString ?: "", p["pinSalt"]?.asString ?: "", p["avatar"]?.takeUnless { it.isJsonNull }?.asString, p["themeId"]?.takeUnless { it.isJsonNull }?.asString); if (db.profiles().any { it.id == change.profile_id }) db.updateProfile(profile) else db.putProfile(profile); return true }
        // Only non-deleted rows with read=true and a valid key are accepted.
        if (change.collection == "season_read") { require(change.profile_id != "__account__" && !change.deleted && p["read"]?.asBoolean == true && validSeasonNotificationKey(change.entity_id)); db.putSeasonRead(change.profile_id, change.entity_id, change.changed_ms); return true }
        // Rows for the remaining collections wait until their profile exists locally.
        if (rows("SELECT 1 FROM profiles WHERE id=?", change.profile_id).isEmpty()) return false
        // Settings are not applied here; they are kept for applyPreferences.
        if (change.collection == "preference") { if (change.entity_id.startsWith("personal:")) { val value = p.getAsJsonObject("value"); require(validPersonalRow(change.entity_id, value) && value.get("localOnly")?.asBoolean != true); db.personal.put(change.profile_id, change.entity_id, value, change.deleted) } else run("INSERT OR REPLACE INTO cloud_remote_preferences VALUES(?,?)", change.profile_id, p.getAsJsonObject("value").toString()); return true }
        if (change.collection == "hidden") { db.setHidden(change.profile_id, categoryKey(MediaKind.valueOf(p["kind"].asString), p["category"].asString), !change.deleted); return true }
        // One unresolved member keeps the whole group pending.
        if (change.collection == "group") { if (change.deleted) { db.deleteGroup(change.entity_id); return true }; val members = p.getAsJsonArray("members"); require(members.size() <= 20_000); val fingerprints = p.getAsJsonArray("sources"); require(fingerprints.size() <= 1_000); val mediaIds = buildList<String> { for (element in members) { val item = element.asJsonArray; require(item.size() == 3); val id = resolve(JsonObject().apply { add("sourceId", fingerprints[item[0].asInt]); add("kind", item[1]); add("remoteId", item[2]) }, sources) ?: return false; add(id) } }; db.putGroup(PersonalGroup(change.entity_id, change.profile_id, p["name"].asString.take(60), mediaIds)); return true }
        // Unknown collections count as applied and are dropped.
        if (change.collection != "follow" && change.collection != "progress" && change.collection != "favorite") return true
        if (local == null) return false
        if (change.collection == "follow") db.putFollow(change.profile_id, SeriesFollow(local, !change.deleted && p["following"].asBoolean, change.changed_ms)) else { val state = db.state(change.profile_id, local) ?: PlaybackState(change.profile_id, local)
            // Positions and durations are clamped to 0..1,000,000,000,000 ms.
            val next = if (change.collection == "favorite") state.copy(favorite = !change.deleted && p["value"].asBoolean) else state.copy(positionMs = p["positionMs"].asLong.coerceIn(0, 1_000_000_000_000), durationMs = p["durationMs"].asLong.coerceIn(0, 1_000_000_000_000), watched = p["watched"].asBoolean, continueHidden = p["continueHidden"].asBoolean, updatedAt = change.changed_ms)
            db.putState(next) }
        return true }

    // Deletes a row only if its data is unchanged, so a newer row stored meanwhile remains.
    suspend fun applyPreferences() = rows("SELECT profile,data FROM cloud_remote_preferences").forEach { settings.applyCloud(it["profile"]!!, JsonParser.parseString(it.getValue("data")).asJsonObject); run("DELETE FROM cloud_remote_preferences WHERE profile=? AND data=?", it["profile"], it["data"]) }
    // Reports the number of dirty rows, the number of pending rows and the current cursor, which
    // defaults to 0.
    fun status() = mapOf("pending" to rows("SELECT COUNT(*) n FROM cloud_dirty").first()["n"]!!.toLong(), "unresolved" to rows("SELECT COUNT(*) n FROM cloud_pending").first()["n"]!!.toLong(), "cursor" to (control("cursor").toLongOrNull() ?: 0L))
}
