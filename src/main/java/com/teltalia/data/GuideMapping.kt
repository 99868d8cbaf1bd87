/*
 * Stores an imported XMLTV guide for each source as channel rows plus normalized name aliases, and
 * works out which guide channel keys a media item should match. importGuide replaces all of a
 * source's rows inside one catalogue transaction. keys first honours a manual per-profile override
 * and otherwise joins programmeChannelKeys with alias lookups. mapping and associate let a profile
 * browse the guide entries and set or clear that override through catalogue.personal. The tables
 * are created in init, so building an instance opens the writable database.
 */
package com.teltalia.data

import android.database.sqlite.SQLiteDatabase
import com.teltalia.domain.Media
import com.teltalia.domain.XmlTvGuide
import com.teltalia.domain.normalize
import com.teltalia.domain.programmeChannelKeys
import com.teltalia.sync.cloudHash

class GuideMapping(private val catalogue: CatalogDb) {
    private val db: SQLiteDatabase get() = catalogue.writableDatabase
    init {
        db.execSQL("CREATE TABLE IF NOT EXISTS guide_channels(source TEXT NOT NULL REFERENCES sources(id) ON DELETE CASCADE,hash TEXT NOT NULL,channel TEXT NOT NULL,label TEXT NOT NULL,PRIMARY KEY(source,hash))")
        db.execSQL("CREATE TABLE IF NOT EXISTS channel_names(source TEXT NOT NULL REFERENCES sources(id) ON DELETE CASCADE,channel TEXT NOT NULL,name TEXT NOT NULL,PRIMARY KEY(source,channel,name))")
        db.execSQL("CREATE INDEX IF NOT EXISTS guide_channel_names ON channel_names(source,name)")
    }
    fun importGuide(source: String, guide: XmlTvGuide) {
        catalogue.transaction {
            // Both tables are cleared for the source before reinserting, so channels missing from
            // the new guide do not linger.
            catalogue.putProgrammes(source, guide.programmes); db.delete("guide_channels", "source=?", arrayOf(source)); db.delete("channel_names", "source=?", arrayOf(source))
            (guide.channels.keys + guide.programmes.map { it.channel }).forEach { ch ->
                val labels = guide.channels[ch].orEmpty()
                // The label is the first display name, or the raw id when there is none, cut to
                // 300 characters.
                db.execSQL("INSERT OR REPLACE INTO guide_channels VALUES(?,?,?,?)", arrayOf(source, cloudHash(ch), ch, (labels.firstOrNull() ?: ch).take(300)))
                (labels + ch).distinct().forEach { db.execSQL("INSERT OR IGNORE INTO channel_names VALUES(?,?,?)", arrayOf(source, ch, normalize(it))) }
            }
        }
        catalogue.personalChanged()
    }
    /**
     * Gives null when no override exists; if the overridden hash has no guide_channels row, the
     * LEFT JOIN yields null and a placeholder key built from the hash is returned instead.
     */
    fun manualChannel(m: Media, profile: String): String? = catalogue.personal.links().let {
        db.rawQuery("SELECT o.guidehash,c.channel FROM epg_overrides o LEFT JOIN guide_channels c ON c.source=? AND c.hash=o.guidehash WHERE o.profile=? AND o.media=?",
            arrayOf(m.sourceId, profile, m.id)).use { c -> if (c.moveToFirst()) c.getString(1) ?: "kbe-guide-pending:${c.getString(0)}" else null }
    }
    fun keys(m: Media, profile: String?): Set<String> {
        // An override short-circuits everything and yields exactly one normalized key.
        val override = profile?.let { manualChannel(m, it) }; if (override != null) return setOf(normalize(override))
        val names = programmeChannelKeys(m); if (names.isEmpty()) return emptySet()
        // One placeholder per name; e.g. names {"tf1"} with an alias row tf1→"TF1.fr" returns
        // {"tf1", normalize("TF1.fr")}.
        val matching = db.rawQuery("SELECT channel FROM channel_names WHERE source=? AND name IN (${names.joinToString(",") { "?" }})", (listOf(m.sourceId)+names).toTypedArray()).use { c -> buildSet { while (c.moveToNext()) add(normalize(c.getString(0))) } }
        return names + matching
    }
    fun mapping(m: Media, profile: String, query: String = ""): GuideMappingResult {
        // An empty pair means no override is stored for this profile and media.
        catalogue.personal.links(); val selected = db.rawQuery("SELECT guidehash,label FROM epg_overrides WHERE profile=? AND media=?", arrayOf(profile, m.id)).use { if (it.moveToFirst()) it.getString(0) to it.getString(1) else "" to "" }
        // An empty query matches every label; the query is cut to 200 characters, % and _ in it
        // act as wildcards, and at most 250 rows are returned.
        val entries = db.rawQuery("SELECT hash,label FROM guide_channels WHERE source=? AND label LIKE ? ORDER BY label COLLATE NOCASE LIMIT 250", arrayOf(m.sourceId, "%${query.take(200)}%")).use { c -> buildList { while (c.moveToNext()) add(GuideEntry(c.getString(0), c.getString(1))) } }
        return GuideMappingResult(selected.first, selected.second, entries)
    }
    fun associate(m: Media, profile: String, hash: String) {
        // A blank hash means clear: the current selection is passed back with a trailing true, and
        // nothing happens when none is set.
        val current = mapping(m, profile); if (hash.isBlank()) { if (current.selected.isNotBlank()) catalogue.personal.guide(profile, m, current.selected, current.label, true); return }
        // The hash must belong to this media's source, otherwise a user-facing
        // IllegalArgumentException is thrown.
        val label = db.rawQuery("SELECT label FROM guide_channels WHERE source=? AND hash=?", arrayOf(m.sourceId, hash)).use { if (it.moveToFirst()) it.getString(0) else throw IllegalArgumentException("Choisissez une entrée du guide XMLTV importé.") }
        catalogue.personal.guide(profile, m, hash, label)
    }
}
