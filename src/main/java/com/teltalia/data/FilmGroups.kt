/*
 * Groups movie rows from the media table into film groups, so that several versions of one film
 * can be shown together per profile. Movies are indexed into film_index under a trusted key and a
 * fallback key, both taken from filmKeys. ensure then resolves each row's groupkey and fills
 * film_choices for the profile, with that profile's film_overrides applied. key emits a SQL
 * expression that other queries use to group by those choices, and versionsFor lists the members
 * of one group. Triggers on media drop stale index rows, and ensure rebuilds them.
 */
package com.teltalia.data

import com.google.gson.Gson
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.SourceKind
import com.teltalia.domain.filmKeys
import com.teltalia.sync.cloudHash
import com.teltalia.sync.sourceFingerprint
import java.util.UUID

internal class FilmGroups(private val catalogue: CatalogDb) {
    /**
     * Pairs discoveryRevision with frenchCacheVersion from the last full rebuild. It is held only
     * in memory, so the first ensure on a new instance always rebuilds.
     */
    private var revision: Pair<Long, Long>? = null

    init {
        catalogue.transaction {
            // An empty column set means the table does not exist yet, so nothing is dropped.
            val columns = db.rawQuery("PRAGMA table_info(film_index)", null).use { cursor ->
                buildSet { while (cursor.moveToNext()) add(cursor.getString(cursor.getColumnIndexOrThrow("name"))) }
            }
            // An older film_index without the fallback column is rebuilt from scratch.
            if (columns.isNotEmpty() && "fallback" !in columns) db.execSQL("DROP TABLE film_index")
            db.execSQL("CREATE TABLE IF NOT EXISTS film_index(id TEXT PRIMARY KEY,groupkey TEXT NOT NULL,fallback TEXT NOT NULL,trusted TEXT NOT NULL)")
            db.execSQL("CREATE INDEX IF NOT EXISTS film_fallback ON film_index(fallback,trusted)")
        }
        db.execSQL("CREATE INDEX IF NOT EXISTS film_index_key ON film_index(groupkey,id)")
        // Holds each profile's resolved group per movie. It is derived data and is cleared
        // whenever the index is rebuilt.
        db.execSQL("CREATE TABLE IF NOT EXISTS film_choices(profile TEXT NOT NULL,media TEXT NOT NULL,groupkey TEXT NOT NULL,PRIMARY KEY(profile,media))")
        db.execSQL("CREATE INDEX IF NOT EXISTS film_choices_key ON film_choices(profile,groupkey,media)")
        // Any change to a media row invalidates its index entry.
        listOf("INSERT" to "NEW", "UPDATE" to "NEW", "DELETE" to "OLD").forEach { (event, prefix) ->
            db.execSQL("CREATE TRIGGER IF NOT EXISTS films_${event.lowercase()} AFTER $event ON media BEGIN DELETE FROM film_index WHERE id=$prefix.id; END")
        }
    }

    private val db get() = catalogue.writableDatabase

    fun indexMedia(m: Media) {
        if (m.kind != MediaKind.MOVIE) return
        val keys = filmKeys(m)
        // This groupkey is provisional. ensure's bulk update later replaces it with a key shared
        // across fallback matches.
        db.execSQL("INSERT OR REPLACE INTO film_index VALUES(?,?,?,?)", arrayOf(m.id, keys.trusted.ifBlank { keys.fallback }, keys.fallback, keys.trusted))
    }

    /**
     * Resolves the key in the same order as ensure, without touching the tables: a manual
     * override, then the trusted key, then the one trusted key shared by indexed rows with the
     * same fallback, else the fallback.
     */
    fun knownKey(m: Media, profile: String): String {
        catalogue.personal.links()
        val manual = db.rawQuery("SELECT groupkey FROM film_overrides WHERE profile=? AND media=?", arrayOf(profile, m.id)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        if (manual != null) return manual
        val keys = filmKeys(m)
        if (keys.trusted.isNotBlank()) return keys.trusted
        return db.rawQuery("SELECT MIN(trusted) FROM film_index WHERE fallback=? AND trusted!='' GROUP BY fallback HAVING COUNT(DISTINCT trusted)=1", arrayOf(keys.fallback)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else keys.fallback
        }
    }

    fun ensure(profile: String, checkCancelled: () -> Unit = {}) {
        catalogue.personal.links()
        val version = catalogue.discoveryRevision.value to catalogue.frenchCacheVersion()
        if (revision != version) {
            val gson = Gson()
            while (true) {
                checkCancelled()
                // Each pass takes up to 256 movies with no index row. Rows indexed in one pass
                // drop out of the next pass's query.
                val rows = db.rawQuery("SELECT m.id,m.discovery FROM media m LEFT JOIN film_index i ON i.id=m.id WHERE m.kind='MOVIE' AND i.id IS NULL LIMIT 256", null).use { cursor ->
                    buildList { while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1)) }
                }
                if (rows.isEmpty()) break
                catalogue.transaction {
                    rows.forEach { (id, raw) ->
                        checkCancelled()
                        val media = if (raw.isNotBlank()) gson.fromJson(raw, Media::class.java) else catalogue.media(id) ?: return@forEach
                        indexMedia(media)
                    }
                }
            }
            // For example, suppose rows A and B share fallback "f", A has trusted "t1" and B has
            // none. Then B's groupkey becomes "t1". If a row C on "f" had trusted "t2", the count
            // of distinct trusted keys would be 2, so B would keep "f". Fallbacks starting with
            // 'id:' are never merged.
            db.execSQL("UPDATE film_index SET groupkey=CASE WHEN trusted!='' THEN trusted WHEN fallback LIKE 'id:%' THEN fallback ELSE COALESCE((SELECT MIN(a.trusted) FROM film_index a WHERE a.fallback=film_index.fallback AND a.trusted!='' GROUP BY a.fallback HAVING COUNT(DISTINCT a.trusted)=1),fallback) END")
            // Every profile's choices go stale together. Each profile is refilled lazily by the
            // check below.
            db.execSQL("DELETE FROM film_choices")
            revision = version
        }
        val has = db.rawQuery("SELECT 1 FROM film_choices WHERE profile=? LIMIT 1", arrayOf(profile)).use { it.moveToFirst() }
        // A profile's override groupkey wins over the computed one.
        if (!has) db.execSQL("INSERT INTO film_choices SELECT ?,i.id,COALESCE(o.groupkey,i.groupkey) FROM film_index i LEFT JOIN film_overrides o ON o.profile=? AND o.media=i.id", arrayOf(profile, profile))
    }

    fun key(alias: String, profile: String): String {
        // The profile is inlined as a SQL literal, so each single quote is doubled.
        val p = "'${profile.replace("'", "''")}'"
        // Non-movies, and movies with no choice row, each become a singleton group keyed by 'id:'
        // plus their id.
        return "CASE WHEN $alias.kind='MOVIE' THEN COALESCE((SELECT fg.groupkey FROM film_choices fg WHERE fg.profile=$p AND fg.media=$alias.id),'id:'||$alias.id) ELSE 'id:'||$alias.id END"
    }

    fun correct(profile: String, members: List<Media>, mode: String) {
        require(mode in listOf("separate", "associate", "auto"))
        val group = "manual:${UUID.randomUUID()}"
        catalogue.transaction {
            members.forEach { media ->
                val source = catalogue.sources().first { it.id == media.sourceId && it.kind != SourceKind.DEMO }
                val remote = if (source.kind == SourceKind.M3U) media.id.substringAfterLast(':') else media.remoteId
                // The hash is built from the source fingerprint and the remote id rather than from
                // the local media id.
                val id = cloudHash("${sourceFingerprint(source)}\nMOVIE\n$remote")
                // In "separate" mode each member gets its own key. In the other modes all members
                // share one random manual group.
                catalogue.personal.film(profile, media, if (mode == "separate") "separate:$id" else group, mode == "auto")
            }
        }
    }

    fun versionsFor(m: Media, profile: String): List<Media> {
        ensure(profile)
        // Newest added comes first, with ids breaking ties. Ids for which catalogue.media returns
        // null are skipped.
        return db.rawQuery("SELECT m.id FROM media m JOIN film_choices f ON f.media=m.id AND f.profile=? WHERE f.groupkey=(SELECT groupkey FROM film_choices WHERE profile=? AND media=?) ORDER BY m.added DESC,m.id", arrayOf(profile, profile, m.id)).use { cursor ->
            buildList { while (cursor.moveToNext()) catalogue.media(cursor.getString(0))?.let(::add) }
        }
    }
}
