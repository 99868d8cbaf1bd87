/*
 * Stores the app's catalogue, programme guide, profiles and per-profile viewing data in one SQLite
 * database. Catalogue payloads are sealed through the vault as JSON, while derived columns (search
 * text, discovery JSON, adult flag, French key, replay mode) are written next to them for indexed
 * queries; rows written before those columns existed are queued with index_pending and filled
 * later by backfillIndexBatch. Writes bump StateFlow counters that observers watch, and the
 * category, metadata and French-channel caches compare those counters before reusing a result. The
 * transaction helper tracks open transactions so that results computed inside one are never
 * cached.
 */
package com.teltalia.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.google.gson.Gson
import com.teltalia.domain.FrenchChannels
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.MetadataCoverage
import com.teltalia.domain.PersonalGroup
import com.teltalia.domain.PlaybackState
import com.teltalia.domain.Profile
import com.teltalia.domain.Programme
import com.teltalia.domain.SeriesFollow
import com.teltalia.domain.SeriesSummary
import com.teltalia.domain.Source
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceKind
import com.teltalia.domain.YouTubeTrailer
import com.teltalia.domain.reachedResumeEnd
import com.teltalia.domain.searchText
import com.teltalia.domain.mergeDiscovery
import com.teltalia.domain.replayMode
import com.teltalia.domain.validSeasonNotificationKey
import com.teltalia.domain.canAccess
import com.teltalia.domain.isAdult
import com.teltalia.domain.normalize
import com.teltalia.domain.qualityGroup
import com.teltalia.domain.videoIdentity
import com.teltalia.domain.sameVideo

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * SQLite helper at schema version 8; callers close it through the Closeable contract that
 * SQLiteOpenHelper already provides.
 */
class CatalogDb(
    context: Context,
    private val vault: SecretStore,
    name: String = "kbe.db",
) : SQLiteOpenHelper(context, name, null, 8), Closeable {
    /**
     * One Gson instance serves every JSON payload: media, sources, programmes, profiles and
     * groups.
     */
    private val gson = Gson()
    /**
     * Counter for the French-channel cache; it is bumped whenever sources change or live rows may
     * have changed their French key.
     */
    private val frenchVersion = AtomicLong()
    /**
     * Decoded media keyed by the stored payload string, so reading the same payload again skips
     * vault.open and JSON parsing.
     */
    private val decoded = DecodedMediaCache()
    /**
     * Bumped when season-read rows change; it is exposed as noticeRevision.
     */
    private val noticeChanges = MutableStateFlow(0L)
    /**
     * Bumped when a follow row is written; it is exposed as followRevision.
     */
    private val followChanges = MutableStateFlow(0L)
    val noticeRevision: StateFlow<Long> = noticeChanges.asStateFlow()
    val followRevision: StateFlow<Long> = followChanges.asStateFlow()
    /**
     * Bumped on catalogue and trailer writes; paired with frenchVersion it forms the cache key for
     * categories and metadataCoverage.
     */
    private val revision = MutableStateFlow(0L)
    val discoveryRevision: StateFlow<Long> = revision.asStateFlow()
    /**
     * Number of transaction blocks in progress; caches are neither read nor filled while it is
     * non-zero, because a value computed mid-transaction could still roll back.
     */
    private val activeTransactions = AtomicInteger()
    /**
     * Key is the kind name, or an empty string for all kinds; the value holds the (revision,
     * frenchVersion) pair it was built under and the category list.
     */
    private val categoryCache = ConcurrentHashMap<String, Pair<Pair<Long, Long>, List<String>>>()
    /**
     * Lets the helper classes in this module signal changes to discoveryRevision.
     */
    internal fun personalChanged() = revision.update { it + 1 }
    fun frenchCacheVersion(): Long = frenchVersion.get()
    /**
     * The version is bumped before the cache is cleared, so a frenchChannels call already running
     * fails its version check at store time and cannot put back an older list.
     */
    private fun invalidateFrench() {
        frenchVersion.incrementAndGet()
        frenchCache = null
    }
    private fun queryVersion() = revision.value to frenchVersion.get()

    /**
     * A row qualifies when its source is active, and a DEMO source counts only while no active
     * non-DEMO source exists. For example, with an active DEMO and an active M3U source, only M3U
     * rows match. The fragment expects the sources table to be aliased as s.
     */
    internal val activeSourceSql =
        "s.active=1 AND (s.kind!='DEMO' OR NOT EXISTS(SELECT 1 FROM sources real WHERE real.active=1 AND real.kind!='DEMO'))"

    /**
     * Foreign keys must be on for the ON DELETE CASCADE clauses below to remove rows, and
     * write-ahead logging lets reads proceed while a write transaction is open.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
        db.enableWriteAheadLogging()
    }

    /**
     * Builds the version-8 schema directly, with every column and index the upgrade steps would
     * otherwise add.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE sources(id TEXT PRIMARY KEY, name TEXT NOT NULL, kind TEXT NOT NULL, config TEXT NOT NULL, active INTEGER NOT NULL, synced INTEGER NOT NULL, error TEXT NOT NULL)")
        db.execSQL("CREATE TABLE media(id TEXT PRIMARY KEY, source TEXT NOT NULL REFERENCES sources(id) ON DELETE CASCADE, kind TEXT NOT NULL, title TEXT NOT NULL, search TEXT NOT NULL, category TEXT NOT NULL, parent TEXT NOT NULL, added INTEGER NOT NULL, payload TEXT NOT NULL, discovery TEXT NOT NULL DEFAULT '', metadata_checked INTEGER NOT NULL DEFAULT 0, metadata_retry INTEGER NOT NULL DEFAULT 0, french_key TEXT NOT NULL DEFAULT '', index_pending INTEGER NOT NULL DEFAULT 0, replay_mode INTEGER NOT NULL DEFAULT 0, adult INTEGER NOT NULL DEFAULT -1)")
        db.execSQL("CREATE INDEX media_source_kind ON media(source,kind)")
        db.execSQL("CREATE INDEX media_search ON media(search)")
        db.execSQL("CREATE INDEX media_parent ON media(parent)")
        db.execSQL("CREATE TABLE programmes(id TEXT PRIMARY KEY, source TEXT NOT NULL REFERENCES sources(id) ON DELETE CASCADE, channel TEXT NOT NULL, start INTEGER NOT NULL, end INTEGER NOT NULL, payload TEXT NOT NULL)")
        db.execSQL("CREATE INDEX programme_channel_time ON programmes(source,channel,start,end)")
        db.execSQL("CREATE TABLE profiles(id TEXT PRIMARY KEY, payload TEXT NOT NULL)")
        db.execSQL("CREATE TABLE states(profile TEXT NOT NULL REFERENCES profiles(id) ON DELETE CASCADE, media TEXT NOT NULL, favorite INTEGER NOT NULL, position INTEGER NOT NULL, duration INTEGER NOT NULL, watched INTEGER NOT NULL, updated INTEGER NOT NULL, continue_hidden INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(profile,media))")
        db.execSQL("CREATE INDEX states_recent ON states(profile,updated)")
        db.execSQL("CREATE TABLE personal_groups(id TEXT PRIMARY KEY, profile TEXT NOT NULL REFERENCES profiles(id) ON DELETE CASCADE, payload TEXT NOT NULL)")
        db.execSQL("CREATE TABLE hidden(profile TEXT NOT NULL REFERENCES profiles(id) ON DELETE CASCADE, category TEXT NOT NULL, PRIMARY KEY(profile,category))")
        // These helpers use IF NOT EXISTS, which lets onUpgrade call them on databases that may
        // already have some of the objects.
        createFollowTables(db)
        createSeasonReadTable(db)
        createDiscoveryTables(db)
        createIndexQueue(db)
        db.execSQL("CREATE INDEX media_replay ON media(kind,replay_mode,source)")
    }

    /**
     * Each step runs when oldVersion is below its number, so a version-1 database passes through
     * every step in order and a version-7 one runs only the last.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Category names in hidden become kind-prefixed: an unprefixed "News" is copied as
        // "LIVE::News", "MOVIE::News" and "SERIES::News". The WHERE clause skips already-prefixed
        // rows, so copies made in an earlier loop pass are not prefixed again.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE states ADD COLUMN continue_hidden INTEGER NOT NULL DEFAULT 0")
            listOf("LIVE", "MOVIE", "SERIES").forEach { kind ->
                db.execSQL(
                    "INSERT OR IGNORE INTO hidden(profile,category) SELECT profile, ? || category FROM hidden " +
                        "WHERE category NOT LIKE 'LIVE::%' AND category NOT LIKE 'MOVIE::%' AND category NOT LIKE 'SERIES::%'",
                    arrayOf("$kind::")
                )
            }
            // Once copied, the unprefixed originals are removed.
            db.delete("hidden", "category NOT LIKE 'LIVE::%' AND category NOT LIKE 'MOVIE::%' AND category NOT LIKE 'SERIES::%'", null)
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE media ADD COLUMN discovery TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE media ADD COLUMN metadata_checked INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE media ADD COLUMN metadata_retry INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE media ADD COLUMN french_key TEXT NOT NULL DEFAULT ''")
            createDiscoveryTables(db)
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE media ADD COLUMN index_pending INTEGER NOT NULL DEFAULT 0")
            // Rows without discovery JSON are marked for backfillIndexBatch.
            db.execSQL("UPDATE media SET index_pending=1 WHERE discovery=''")
            createIndexQueue(db)
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE media ADD COLUMN replay_mode INTEGER NOT NULL DEFAULT -1")
            db.execSQL("CREATE INDEX media_replay ON media(kind,replay_mode,source)")
            // Live rows are queued again so backfillIndexBatch computes their replay_mode.
            db.execSQL("UPDATE media SET index_pending=1 WHERE kind='LIVE'")
        }
        if (oldVersion < 6) {
            createFollowTables(db)
            // Follows are seeded from existing progress: each profile and series with a started or
            // watched episode becomes followed, dated by the latest state update. INSERT OR IGNORE
            // leaves any existing follow row untouched.
            db.execSQL(
                "INSERT OR IGNORE INTO series_follows(profile,series,following,updated) " +
                    "SELECT st.profile,m.parent,1,MAX(st.updated) FROM states st " +
                    "JOIN media m ON m.id=st.media JOIN media parent ON parent.id=m.parent " +
                    "WHERE m.kind='EPISODE' AND parent.kind='SERIES' " +
                    "AND (st.position>0 OR st.watched=1) GROUP BY st.profile,m.parent"
            )
        }
        if (oldVersion < 7) createSeasonReadTable(db)
        if (oldVersion < 8) {
            val hasAdult = db.rawQuery("PRAGMA table_info(media)", null).use { columns ->
                generateSequence { if (columns.moveToNext()) columns else null }
                    .any { it.getString(it.getColumnIndexOrThrow("name")) == "adult" }
            }
            if (!hasAdult) db.execSQL("ALTER TABLE media ADD COLUMN adult INTEGER NOT NULL DEFAULT -1")
            // Rows without an adult flag are queued so backfillIndexBatch computes it.
            db.execSQL("UPDATE media SET index_pending=1 WHERE adult=-1")
        }
    }

    /**
     * profile carries no foreign key here, so deleting a profile does not remove its season reads.
     */
    private fun createSeasonReadTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS season_reads(profile TEXT NOT NULL,entity TEXT NOT NULL,read_at INTEGER NOT NULL,PRIMARY KEY(profile,entity))")
    }

    /**
     * Returns the entity keys this profile has marked read; the set is empty when none exist.
     */
    fun seasonReads(profile: String) = readableDatabase.rawQuery(
        "SELECT entity FROM season_reads WHERE profile=?", arrayOf(profile)
    ).use { query -> buildSet { while (query.moveToNext()) add(query.getString(0)) } }

    /**
     * CONFLICT_IGNORE keeps the first read_at for an entity; the revision is bumped only when the
     * insert call reports a row id of zero or more.
     */
    fun putSeasonRead(profile: String, entity: String, at: Long = System.currentTimeMillis()) {
        // Profile ids must be 1 to 150 characters, the entity must pass
        // validSeasonNotificationKey, and the time must not be negative; otherwise
        // IllegalArgumentException is thrown.
        require(profile.isNotEmpty() && profile.length < 151 && validSeasonNotificationKey(entity) && at >= 0)
        val values = ContentValues().apply {
            put("profile", profile); put("entity", entity); put("read_at", at)
        }
        if (writableDatabase.insertWithOnConflict("season_reads", null, values, SQLiteDatabase.CONFLICT_IGNORE) >= 0) {
            noticeChanges.update { it + 1 }
        }
    }

    /**
     * The revision is bumped even when no rows were deleted.
     */
    fun clearSeasonReads(profile: String) {
        writableDatabase.delete("season_reads", "profile=?", arrayOf(profile))
        noticeChanges.update { it + 1 }
    }

    /**
     * Also creates the partial index that frenchChannels names in INDEXED BY, so fresh installs
     * and upgrades through version 6 both have it.
     */
    private fun createFollowTables(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS series_follows(profile TEXT NOT NULL REFERENCES profiles(id) ON DELETE CASCADE,series TEXT NOT NULL,following INTEGER NOT NULL,updated INTEGER NOT NULL,PRIMARY KEY(profile,series))")
        db.execSQL("CREATE INDEX IF NOT EXISTS follows_active ON series_follows(profile,following,updated)")
        db.execSQL("CREATE INDEX IF NOT EXISTS media_french_fast ON media(french_key,source) WHERE kind='LIVE' AND french_key!=''")
    }
    /**
     * Rows with following=0 are included as well, so an explicit unfollow can be told apart from
     * no row; the map is keyed by series id.
     */
    fun follows(profile: String): Map<String, SeriesFollow> = readableDatabase.rawQuery(
        "SELECT series,following,updated FROM series_follows WHERE profile=?", arrayOf(profile)
    ).use { generateSequence { if (it.moveToNext()) SeriesFollow(it.getString(0), it.getInt(1) == 1, it.getLong(2)) else null }
        .associateBy(SeriesFollow::seriesId) }
    /**
     * CONFLICT_REPLACE overwrites the previous row for this profile and series; a series id
     * outside 1 to 200 characters throws. followRevision is always bumped.
     */
    fun putFollow(profile: String, follow: SeriesFollow) {
        require(follow.seriesId.length in 1..200)
        writableDatabase.insertWithOnConflict(
            "series_follows", null,
            ContentValues().apply {
                put("profile", profile); put("series", follow.seriesId)
                put("following", if (follow.following) 1 else 0); put("updated", follow.updatedAt)
            }, SQLiteDatabase.CONFLICT_REPLACE
        )
        followChanges.update { it + 1 }
    }
    /**
     * The inner joins drop follows whose series row is gone or whose source does not qualify; the
     * newest follow comes first.
     */
    fun followedSeries(profile: String): List<Media> = readableDatabase.rawQuery(
        "SELECT m.payload FROM series_follows f JOIN media m ON m.id=f.series JOIN sources s ON s.id=m.source " +
            "WHERE f.profile=? AND f.following=1 AND m.kind='SERIES' AND $activeSourceSql ORDER BY f.updated DESC",
        arrayOf(profile)
    ).use { generateSequence { if (it.moveToNext()) decodeMedia(it.getString(0)) else null }.toList() }

    /**
     * Indexes for French-key and metadata-queue lookups; trailer links are removed with their
     * source by cascade.
     */
    private fun createDiscoveryTables(db: SQLiteDatabase) {
        db.execSQL("CREATE INDEX IF NOT EXISTS media_french ON media(source,kind,french_key)")
        db.execSQL("CREATE INDEX IF NOT EXISTS media_metadata ON media(source,kind,metadata_checked,metadata_retry)")
        db.execSQL("CREATE TABLE IF NOT EXISTS trailer_links(media TEXT PRIMARY KEY, source TEXT NOT NULL REFERENCES sources(id) ON DELETE CASCADE, video TEXT NOT NULL)")
    }

    /**
     * (index_pending,id) matches backfillIndexBatch's WHERE and ORDER BY, so a batch is read from
     * the index in id order.
     */
    private fun createIndexQueue(db: SQLiteDatabase) {
        db.execSQL("CREATE INDEX IF NOT EXISTS media_index_queue ON media(index_pending,id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS media_kind_added ON media(kind,added DESC)")
    }
    /**
     * True when at least one row still waits for backfill.
     */
    fun hasPendingIndex() = readableDatabase.rawQuery(
        "SELECT 1 FROM media WHERE index_pending=1 LIMIT 1", null
    ).use(Cursor::moveToFirst)

    /**
     * Reads up to limit pending rows (clamped to 1..64), computes their derived columns outside
     * any transaction, then writes them in one transaction. It returns how many rows were read, so
     * 0 means the queue is empty.
     */
    fun backfillIndexBatch(limit: Int = 16, checkCancelled: () -> Unit = {}): Int {
        val rows = readableDatabase.rawQuery(
            "SELECT id,payload FROM media WHERE index_pending=1 ORDER BY id LIMIT ${limit.coerceIn(1, 64)}", null
        ).use { generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }.toList() }
        // checkCancelled runs before each decode and can stop the batch by throwing; nothing has
        // been written at that point, because the writes come afterwards.
        val updates = rows.map { (id, payload) ->
            checkCancelled()
            val media = decodeMedia(payload)
            Triple(id, payload, ContentValues().apply {
                put("search", media.searchText())
                put("discovery", discoveryJson(media))
                put("adult", if (media.adult) 1 else 0)
                put("french_key", FrenchChannels.match(media)?.key.orEmpty())
                put("index_pending", 0)
                put("replay_mode", replayMode(media))
            })
        }
        checkCancelled()
        if (updates.isNotEmpty()) {
            // The WHERE clause also matches payload and index_pending=1. If insertMedia replaced
            // the row after it was read, the update matches nothing and the newer row stays as
            // written.
            transaction { db -> updates.forEach { (id, payload, values) ->
                db.update("media", values, "id=? AND payload=? AND index_pending=1", arrayOf(id, payload))
            } }
            // French keys may have changed, so the French cache is invalidated and discovery
            // observers are told.
            invalidateFrench()
            revision.update { it + 1 }
        }
        // The count is of rows read, even if some updates matched nothing.
        return rows.size
    }

    /** Slim copy of the media, stored unsealed for discovery and replay queries. */
    private fun discoveryJson(m: Media): String = gson.toJson(
        Media(
            id = m.id, sourceId = m.sourceId, remoteId = m.remoteId, kind = m.kind, title = m.title,
            category = m.category, description = m.description.take(1800), year = m.year, rating = m.rating,
            tvgId = m.tvgId, parentId = m.parentId, added = m.added, adult = m.adult, catchupDays = m.catchupDays,
            cast = m.cast, genres = m.genres, directors = m.directors,
            originalTitle = m.originalTitle, imdbId = m.imdbId
        )
    )

    /**
     * Each config is opened through the vault before parsing, and SourceKind.valueOf throws on a
     * kind name it does not know.
     */
    fun sources(): List<Source> = readableDatabase.rawQuery("SELECT * FROM sources ORDER BY name", null).use { c ->
        generateSequence { if (c.moveToNext()) Source(
            c.columnString("id"), c.columnString("name"), SourceKind.valueOf(c.columnString("kind")),
            gson.fromJson(vault.open(c.columnString("config")), SourceConfig::class.java),
            c.columnInt("active") == 1, c.columnLong("synced"), c.columnString("error")
        ) else null }.toList()
    }
    /**
     * The config is stored sealed through the vault; replaceCatalog calls this only for ids not
     * yet present and calls updateSource otherwise.
     */
    fun putSource(s: Source) {
        writableDatabase.insertWithOnConflict("sources", null, ContentValues().apply {
            put("id", s.id); put("name", s.name); put("kind", s.kind.name)
            put("config", vault.seal(gson.toJson(s.config)))
            put("active", if (s.active) 1 else 0); put("synced", s.syncedAt); put("error", s.error)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        invalidateFrench()
    }
    /**
     * id and kind are left unchanged; an unknown id updates nothing.
     */
    fun updateSource(s: Source) { writableDatabase.update("sources", ContentValues().apply {
        put("name", s.name); put("config", vault.seal(gson.toJson(s.config)))
        put("active", if (s.active) 1 else 0); put("synced", s.syncedAt); put("error", s.error)
    }, "id=?", arrayOf(s.id))
        invalidateFrench()
    }
    /**
     * With foreign keys on, deleting the source cascades to its media, programmes and trailer
     * links; states and follows are not tied to sources and remain.
     */
    fun deleteSource(id: String) {
        writableDatabase.delete("sources", "id=?", arrayOf(id))
        invalidateFrench()
    }

    /**
     * Runs in one transaction: it upserts the source, keeps the old movie and series rows for
     * merging, keeps episodes the import lacks, deletes every media row of the source, and inserts
     * the merged set. sources() and updateSource reach the same connection, so they see the open
     * transaction.
     */
    fun replaceCatalog(source: Source, items: List<Media>) {
        transaction { db ->
            if (sources().any { it.id == source.id }) updateSource(source) else putSource(source)
            // Previous movies and series keyed by id; mergeDiscovery receives the old row, or null
            // for new items.
            val previous = db.rawQuery(
                "SELECT payload FROM media WHERE source=? AND kind IN ('MOVIE','SERIES')", arrayOf(source.id)
            ).use { c -> generateSequence { if (c.moveToNext()) decodeMedia(c.getString(0)) else null }.associateBy { it.id } }

            val seriesById = items.filter { it.kind == MediaKind.SERIES }.associateBy { it.id }
            val incoming = items.mapTo(HashSet(), Media::id)
            // Keeps stored episodes whose parent series is in this import but which the import
            // does not carry itself. For example, if the import has series S and no episodes, a
            // stored episode of S is kept, takes S's category, and is marked adult when it, S, or
            // its title with S's category counts as adult.
            val retained = db.rawQuery("SELECT payload FROM media WHERE source=? AND kind='EPISODE'", arrayOf(source.id)).use { c ->
                generateSequence { if (c.moveToNext()) decodeMedia(c.getString(0)) else null }
                    .filter { it.parentId in seriesById && it.id !in incoming }
                    .map {
                        val series = seriesById.getValue(it.parentId)
                        it.copy(
                            category = series.category, adult = it.adult || series.adult || isAdult(it.title, series.category)
                        )
                    }.toList()
            }
            // The delete comes after both reads above, because they need the old rows; movies and
            // episodes absent from the new set are dropped here.
            db.delete("media", "source=?", arrayOf(source.id))
            (items.map { mergeDiscovery(it, previous[it.id]) } + retained).forEach { insertMedia(db, it) }
            revision.update { it + 1 }
        }
        // The French cache is invalidated after the transaction has closed.
        invalidateFrench()
    }
    /**
     * Upserts rows by id in one transaction; the French cache is invalidated only when a live row
     * was written.
     */
    fun putMedia(items: List<Media>) = transaction { db ->
        items.forEach { insertMedia(db, it) }
        revision.update { it + 1 }
    }.also { if (items.any { it.kind == MediaKind.LIVE }) invalidateFrench() }
    /**
     * All derived columns are computed now, so the row is never queued for backfill, and any
     * metadata retry is cleared. Movies are also passed to films.indexMedia.
     */
    private fun insertMedia(db: SQLiteDatabase, m: Media) {
        db.insertWithOnConflict("media", null, ContentValues().apply {
            put("id", m.id); put("source", m.sourceId); put("kind", m.kind.name); put("title", m.title)
            put("search", m.searchText()); put("discovery", discoveryJson(m)); put("adult", if (m.adult) 1 else 0)
            put("metadata_checked", m.metadataCheckedAt); put("metadata_retry", 0)
            put("index_pending", 0); put("replay_mode", replayMode(m))
            put("french_key", FrenchChannels.match(m)?.key.orEmpty())
            put("category", m.category); put("parent", m.parentId); put("added", m.added)
            put("payload", vault.seal(gson.toJson(m)))
        }, SQLiteDatabase.CONFLICT_REPLACE)
        if (m.kind == MediaKind.MOVIE) films.indexMedia(m)
    }

    /**
     * Distinct titles are split into chunks of 200 placeholders to stay under SQLite's
     * bound-parameter limit. Each chunk returns at most 2000 rows, and source activity is not
     * checked.
     */
    fun recordingCandidates(titles: List<String>): List<Media> = titles.distinct().chunked(200).flatMap { chunk ->
        readableDatabase.rawQuery(
            "SELECT payload FROM media WHERE title IN (${chunk.joinToString(",") { "?" }}) LIMIT 2000", chunk.toTypedArray()
        ).use { c -> generateSequence { if (c.moveToNext()) decodeMedia(c.getString(0)) else null }.toList() }
    }
    /**
     * Looks up the row by id whatever its source's state, and adds a trailer URL when a link
     * exists.
     */
    fun media(id: String) = readableDatabase.rawQuery(
        "SELECT m.payload,t.video FROM media m LEFT JOIN trailer_links t ON t.media=m.id WHERE m.id=?", arrayOf(id)
    ).use { if (it.moveToFirst()) withTrailer(it) else null }

    /**
     * Expects column 0 to hold the sealed payload and column 1 the linked video id or NULL.
     */
    private fun withTrailer(cursor: Cursor): Media {
        val media = decodeMedia(cursor.getString(0))
        val video = if (cursor.isNull(1)) null else "https://www.youtube.com/watch?v=${cursor.getString(1)}"
        return if (video == null) media else media.copy(trailer = video)
    }

    /**
     * Only movies and series accept a trailer. The id must already be in the form
     * YouTubeTrailer.videoId returns, and the stored row must exist under the same source;
     * otherwise IllegalArgumentException is thrown. A later call replaces the link.
     */
    fun setTrailer(m: Media, videoId: String) {
        require(m.kind == MediaKind.MOVIE || m.kind == MediaKind.SERIES)
        require(YouTubeTrailer.videoId(videoId) == videoId && media(m.id)?.sourceId == m.sourceId)
        writableDatabase.insertWithOnConflict("trailer_links", null, ContentValues().apply {
            put("media", m.id); put("source", m.sourceId); put("video", videoId)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        revision.update { it + 1 }
    }
    /**
     * Reads the unsealed discovery JSON instead of the payload, so nothing passes through the
     * vault. Rows still waiting for backfill have an empty discovery and are skipped; at most 5000
     * of the newest rows are returned.
     */
    fun discovery(): List<Media> = readableDatabase.rawQuery(
        "SELECT m.discovery FROM media m JOIN sources s ON s.id=m.source WHERE $activeSourceSql AND m.kind IN ('MOVIE','SERIES') AND m.discovery!='' ORDER BY m.added DESC LIMIT 5000",
        null
    ).use { c -> generateSequence { if (c.moveToNext()) gson.fromJson(c.getString(0), Media::class.java) else null }.toList() }
    @Volatile
    private var frenchCache: Pair<Long, List<Media>>? = null
    /**
     * The cached list is returned while the version is unchanged. Otherwise the partial index is
     * queried, and the rows are sorted by FrenchChannelComparator with title as tie-break.
     */
    fun frenchChannels(): List<Media> {
        val version = frenchVersion.get()
        frenchCache?.let { if (it.first == version) return it.second }
        val values = readableDatabase.rawQuery(
            "SELECT m.french_key,m.payload FROM media m INDEXED BY media_french_fast " +
                "JOIN sources s ON s.id=m.source WHERE $activeSourceSql AND s.kind!='DEMO' AND m.kind='LIVE' " +
                "AND m.french_key!=''",
            null
        ).use {
            generateSequence {
                // frenchKey is taken from the stored column instead of the decoded payload.
                if (it.moveToNext()) decodeMedia(it.getString(1))
                    .copy(frenchKey = it.getString(0)) else null
            }.toList()
        }.sortedWith(FrenchChannelComparator()
            .thenBy { it.title })
        // The list is stored only if no invalidation happened during the query, so a newer
        // invalidation is never overwritten.
        if (frenchVersion.get() == version) frenchCache = version to values
        return values
    }

    /**
     * The selection string picks the source of rows: the built-in French list, the star for
     * favourites, a personal group id, or otherwise a category name passed to items.
     */
    fun liveSelection(selection: String, profile: String, groups: List<PersonalGroup>, limit: Int): List<Media> = when {
        selection == "builtin:french-channels" -> frenchChannels()
        // Favourite live channels of this profile, ordered by search text.
        selection == "\u2605" -> readableDatabase.rawQuery("SELECT m.payload FROM media m JOIN sources s ON s.id=m.source JOIN states st ON st.media=m.id WHERE $activeSourceSql AND m.kind='LIVE' AND st.profile=? AND st.favorite=1 ORDER BY m.search", arrayOf(profile)).use { c -> generateSequence { if (c.moveToNext()) decodeMedia(c.getString(0)) else null }.toList() }
        groups.any { it.id == selection } -> {
            val loaded = mutableMapOf<String, Media>()
            // Ids are fetched in chunks of 300 placeholders; ids that are missing, not live, or in
            // sources that do not qualify are simply absent from loaded.
            groups.first { it.id == selection }.mediaIds.chunked(300).filter(List<String>::isNotEmpty).forEach { ids ->
                readableDatabase.rawQuery("SELECT m.payload FROM media m JOIN sources s ON s.id=m.source WHERE $activeSourceSql AND m.kind='LIVE' AND m.id IN (${ids.joinToString(",") { "?" }})", ids.toTypedArray()).use { rows ->
                    while (rows.moveToNext()) decodeMedia(rows.getString(0)).let { loaded[it.id] = it }
                }
            }
            // The result follows the group's own order: a group [c, a, x] where x is not found
            // yields [c, a].
            groups.first { it.id == selection }.mediaIds.mapNotNull(loaded::get)
        }
        else -> items(MediaKind.LIVE, category = selection, limit = limit)
    }

    @Volatile
    private var metadataCache: Pair<Pair<Long, Long>, MetadataCoverage>? = null

    /**
     * Counts movie and series rows in qualifying sources of the two listed kinds: total, checked,
     * and those with a retry time. It is cached under the same version and transaction rules as
     * categories.
     */
    fun metadataCoverage(): MetadataCoverage {
        val version = queryVersion()
        val cacheable = activeTransactions.get() == 0
        if (cacheable) metadataCache?.takeIf { it.first == version }?.let { return it.second }
        val value = readableDatabase.rawQuery("SELECT COUNT(*),SUM(CASE WHEN m.metadata_checked>0 THEN 1 ELSE 0 END),SUM(CASE WHEN m.metadata_retry>0 THEN 1 ELSE 0 END) FROM media m JOIN sources s ON s.id=m.source WHERE $activeSourceSql AND s.kind IN ('XTREAM','JELLYFIN') AND m.kind IN ('MOVIE','SERIES')", null).use {
            it.moveToFirst(); MetadataCoverage(it.getInt(0), it.getInt(1), it.getInt(2))
        }
        // The version and transaction count are checked again after the query, so a write that
        // overlapped it prevents the value from being cached.
        if (cacheable && activeTransactions.get() == 0 && queryVersion() == version) metadataCache = version to value
        return value
    }

    /**
     * Selects rows never checked or last checked over 7 days (604,800,000 ms) ago, whose retry
     * time is zero or already past. The least recently checked come first, with the newest
     * additions first among ties, and limit is clamped to 1..100.
     */
    fun pendingMetadata(
        limit: Int = 25,
        now: Long = System.currentTimeMillis(),
    ): List<Media> = readableDatabase.rawQuery(
        "SELECT m.payload FROM media m JOIN sources s ON s.id=m.source WHERE $activeSourceSql " +
            "AND s.kind IN ('XTREAM','JELLYFIN') AND m.kind IN ('MOVIE','SERIES') AND m.metadata_checked<? AND m.metadata_retry<=? " +
            "ORDER BY m.metadata_checked,m.added DESC LIMIT ${limit.coerceIn(1, 100)}",
        arrayOf((now - 604_800_000L).toString(), now.toString())
    ).use { generateSequence { if (it.moveToNext()) decodeMedia(it.getString(0)) else null }.toList() }

    /**
     * Clearing both markers makes every movie and series of the listed active source kinds
     * eligible for pendingMetadata again.
     */
    fun resetMetadataIndex() {
        writableDatabase.execSQL(
            "UPDATE media SET metadata_checked=0,metadata_retry=0 WHERE kind IN ('MOVIE','SERIES') AND source IN " +
                "(SELECT id FROM sources WHERE active=1 AND kind IN ('XTREAM','JELLYFIN'))"
        )
        revision.update { it + 1 }
    }

    /**
     * retryAt is stored as metadata_retry, so pendingMetadata skips the row until now reaches it,
     * and metadataCoverage counts it as retrying.
     */
    fun metadataFailed(id: String, retryAt: Long) {
        writableDatabase.update("media", ContentValues().apply { put("metadata_retry", retryAt) }, "id=?", arrayOf(id))
        revision.update { it + 1 }
    }

    /**
     * Replay counts for any positive replay_mode in the first listed source kind, but only for
     * mode 2 in M3U sources. The scan stops at the first row whose discovery JSON passes
     * canAccess.
     */
    fun hasReplayCapability(profile: Profile, unlocked: Boolean, hidden: Set<String>): Boolean =
        readableDatabase.rawQuery(
            "SELECT m.discovery FROM media m JOIN sources s ON s.id=m.source WHERE $activeSourceSql " +
                "AND m.kind='LIVE' AND m.replay_mode>0 AND (s.kind='XTREAM' OR (s.kind='M3U' AND m.replay_mode=2))",
            null
        ).use { rows -> generateSequence { if (rows.moveToNext()) rows.getString(0) else null }.any { value ->
            value.isNotBlank() && canAccess(gson.fromJson(value, Media::class.java), profile, unlocked, hidden)
        } }

    /**
     * The skip set is applied before the access check, and only accepted rows have their sealed
     * payload decoded. Ordering by id keeps repeated calls stable, and a negative limit yields
     * nothing.
     */
    fun replayCandidates(profile: Profile, unlocked: Boolean, hidden: Set<String>, skip: Set<String> = emptySet(), limit: Int = 12): List<Media> =
        readableDatabase.rawQuery(
            "SELECT m.id,m.discovery,m.payload FROM media m JOIN sources s ON s.id=m.source WHERE $activeSourceSql " +
                "AND m.kind='LIVE' AND m.replay_mode>0 AND (s.kind='XTREAM' OR (s.kind='M3U' AND m.replay_mode=2)) ORDER BY m.id",
            null
        ).use { rows -> generateSequence {
            (if (rows.moveToNext()) (rows.getString(0) to rows.getString(1)) to rows.getString(2) else null)
        }.filter { it.first.first !in skip }.mapNotNull {
            if (canAccess(gson.fromJson(it.first.second, Media::class.java), profile, unlocked, hidden)) decodeMedia(it.second) else null
        }.take(limit.coerceAtLeast(0)).toList() }

    /** Channels among [verifiedIds] with at least one replayable programme inside their catch-up window. */
    fun confirmedReplayChannels(profile: Profile, unlocked: Boolean, hidden: Set<String>, verifiedIds: Set<String>, now: Long): List<Media> =
        if (verifiedIds.isEmpty()) emptyList() else readableDatabase.rawQuery(
            "SELECT m.id,m.discovery,s.kind FROM media m JOIN sources s ON s.id=m.source WHERE $activeSourceSql " +
                "AND m.kind='LIVE' AND m.replay_mode>0 AND (s.kind='XTREAM' OR (s.kind='M3U' AND m.replay_mode=2))", null
        ).use { rows -> buildList {
            while (rows.moveToNext()) {
                // Rows outside verifiedIds are dropped before any JSON is parsed.
                if (rows.getString(0) !in verifiedIds) continue
                val channel: Media = gson.fromJson(rows.getString(1), Media::class.java)
                // Channels without catch-up days cannot hold a replayable programme and are
                // skipped.
                if (!canAccess(channel, profile, unlocked, hidden) || channel.catchupDays <= 0) continue
                // The window is capped at 14 days: with catchupDays 30, start = now − 14 ×
                // 86,400,000 = now − 1,209,600,000.
                val start = now - channel.catchupDays.coerceAtMost(14) * 86_400_000L
                // The last argument tells canReplayProgramme whether the source kind equals the
                // first listed replay kind.
                if (programmes(channel, start, now).any { canReplayProgramme(channel, it, now, rows.getString(2) == "XTREAM") }) {
                    // The full row is fetched again by id so the result carries the decoded
                    // payload and trailer instead of the discovery copy.
                    media(rows.getString(0))?.let(::add)
                }
            }
        } }

    /**
     * Builds the whole confirmed list and reports whether it is non-empty.
     */
    fun hasConfirmedReplay(profile: Profile, unlocked: Boolean, hidden: Set<String>, verifiedIds: Set<String>, now: Long): Boolean =
        confirmedReplayChannels(profile, unlocked, hidden, verifiedIds, now).isNotEmpty()

    /**
     * Filters start from activeSourceSql and are joined with AND.
     */
    fun items(kind: MediaKind? = null, query: String = "", category: String = "", parent: String = "", limit: Int = 500, offset: Int = 0, newest: Boolean = false): List<Media> {
        val clauses = mutableListOf(activeSourceSql); val values = mutableListOf<String>()
        if (kind != null) { clauses += "m.kind=?"; values += kind.name }
        // The query is normalized, then backslash, % and _ are escaped, so a literal % in the
        // query matches itself instead of acting as a wildcard.
        if (query.isNotBlank()) { clauses += "m.search LIKE ? ESCAPE '\\'"; values += "%${normalize(query).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")}%" }
        if (category.isNotEmpty()) { clauses += "m.category=?"; values += category }
        if (parent.isNotEmpty()) { clauses += "m.parent=?"; values += parent }
        // id is the final sort key, so paging with offset stays stable when titles or added times
        // tie.
        val order = if (newest) "m.added DESC,m.title,m.id" else "m.search,m.id"
        // limit is raised to at least 1 and offset to at least 0.
        return readableDatabase.rawQuery("SELECT m.payload,t.video FROM media m JOIN sources s ON s.id=m.source LEFT JOIN trailer_links t ON t.media=m.id WHERE ${clauses.joinToString(" AND ")} ORDER BY $order LIMIT ${limit.coerceAtLeast(1)} OFFSET ${offset.coerceAtLeast(0)}", values.toTypedArray()).use { c -> generateSequence { if (c.moveToNext()) withTrailer(c) else null }.toList() }
    }

    /**
     * True when any media row exists for the source, whatever its active state.
     */
    fun hasSourceCatalogue(source: String) = readableDatabase.rawQuery("SELECT 1 FROM media WHERE source=? LIMIT 1", arrayOf(source)).use { it.moveToFirst() }

    /**
     * Counts media rows in qualifying sources only.
     */
    fun count() = readableDatabase.rawQuery("SELECT COUNT(*) FROM media m JOIN sources s ON s.id=m.source WHERE $activeSourceSql", null).use { it.moveToFirst(); it.getInt(0) }
    /**
     * Distinct categories for a kind, or for all kinds, in qualifying sources; the cached list is
     * reused only outside transactions and while both version counters match.
     */
    fun categories(kind: MediaKind? = null): List<String> {
        val version = queryVersion(); val key = kind?.name.orEmpty()
        val cacheable = activeTransactions.get() == 0
        if (cacheable) categoryCache[key]?.takeIf { it.first == version }?.let { return it.second }
        val values = readableDatabase.rawQuery(
            "SELECT DISTINCT m.category FROM media m JOIN sources s ON s.id=m.source WHERE $activeSourceSql " +
                "${if (kind == null) "" else "AND m.kind=?"} ORDER BY m.category",
            kind?.let { arrayOf(it.name) }).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        // Cached only if no transaction started and no version changed during the query.
        if (cacheable && activeTransactions.get() == 0 && queryVersion() == version) categoryCache[key] = version to values
        return values
    }
    /**
     * On a cache hit the same decoded object is returned for the same payload string; on a miss
     * the value is opened through the vault, parsed, and stored.
     */
    private fun decodeMedia(value: String) =
        decoded.get(value) ?: gson.fromJson(vault.open(value), Media::class.java).also { decoded.put(value, it) }
    /**
     * A programme is current when start <= now < end.
     */
    fun hasCurrentProgrammes(source: String, now: Long = System.currentTimeMillis()) = readableDatabase.rawQuery("SELECT 1 FROM programmes WHERE source=? AND start<=? AND end>? LIMIT 1", arrayOf(source, now.toString(), now.toString())).use { it.moveToFirst() }
    /**
     * Time of the last prune, held in memory only, so each new instance starts at zero and prunes
     * on its first write.
     */
    private var lastProgrammePrune = 0L
    /**
     * Runs in one transaction. With replace, all programmes of the source are deleted first;
     * channel is stored normalized, because programmes matches it against guide keys.
     */
    fun putProgrammes(sourceId: String, programmes: List<Programme>, replace: Boolean = true) = transaction { db ->
        if (replace) db.delete("programmes", "source=?", arrayOf(sourceId))
        programmes.forEach { programme -> db.insertWithOnConflict("programmes", null, ContentValues().apply {
            put("id", programme.id); put("source", programme.sourceId); put("channel", normalize(programme.channel))
            put("start", programme.start); put("end", programme.end); put("payload", gson.toJson(programme))
        }, SQLiteDatabase.CONFLICT_REPLACE) }
        val now = System.currentTimeMillis()
        // Programmes that ended over 14 days (1,209,600,000 ms) ago are pruned on every replace,
        // and otherwise at most once an hour.
        if (replace || now - lastProgrammePrune >= 3_600_000L) {
            db.delete("programmes", "end<?", arrayOf((System.currentTimeMillis() - 1_209_600_000L).toString()))
            lastProgrammePrune = now
        }
    }
    /**
     * Single-channel form of the map version; a channel without guide keys yields an empty list.
     */
    fun programmes(media: Media, from: Long, to: Long, profile: String? = null): List<Programme> = programmes(listOf(media), from, to, profile)[media.id].orEmpty()

    /**
     * Channels are grouped by source and handled in chunks of 100, one query per chunk for
     * programmes overlapping [from, to), where end > from and start < to. A programme from 10:00
     * to 11:00 is included for a 10:30 to 12:00 window. Every requested channel appears in the
     * result, possibly with an empty list.
     */
    fun programmes(channels: List<Media>, from: Long, to: Long, profile: String? = null): Map<String, List<Programme>> {
        val result = channels.associate { it.id to mutableListOf<Programme>() }
        channels.groupBy(Media::sourceId).forEach { (sourceId, sourceChannels) ->
            sourceChannels.chunked(100).forEach { chunk ->
                val anchorRoles = chunk.associate { media -> media.id to profile?.let { guide.manualChannel(media, it) } }
                // Maps each guide key to every media in the chunk that uses it, so one programme
                // can be added to several channels.
                val keyMap = chunk.flatMap { media -> guide.keys(media, profile).map { it to media.id } }
                    .groupBy({ it.first }, { it.second })
                // Only this chunk is skipped when no keys were found.
                if (keyMap.isEmpty()) return@forEach
                readableDatabase.rawQuery(
                    "SELECT channel,payload FROM programmes WHERE source=? AND channel IN (${keyMap.keys.joinToString(",") { "?" }}) AND end>? AND start<? ORDER BY start",
                    (listOf(sourceId) + keyMap.keys + listOf(from.toString(), to.toString())).toTypedArray()
                ).use { c -> while (c.moveToNext()) {
                    val programme = gson.fromJson(c.getString(1), Programme::class.java)
                    keyMap[c.getString(0)].orEmpty().forEach { mediaId ->
                        val role = anchorRoles[mediaId]
                        if (role == null || programme.channel == role) result[mediaId]?.add(programme)
                    }
                } }
            }
        }
        // The same programme can arrive through several keys, so lists are deduplicated by id and
        // capped at 500, keeping the start order of the query.
        return result.mapValues { it.value.distinctBy(Programme::id).take(500) }
    }

    /**
     * Profiles come back in rowid order, which follows insertion order.
     */
    fun profiles(): List<Profile> = readableDatabase.rawQuery("SELECT payload FROM profiles ORDER BY rowid", null).use { c -> generateSequence { if (c.moveToNext()) gson.fromJson(c.getString(0), Profile::class.java) else null }.toList() }
    fun putProfile(p: Profile) { writableDatabase.insertWithOnConflict("profiles", null, ContentValues().apply { put("id", p.id); put("payload", gson.toJson(p)) }, SQLiteDatabase.CONFLICT_REPLACE) }
    /**
     * Only the payload changes, so the id and row position stay the same.
     */
    fun updateProfile(p: Profile) { writableDatabase.update("profiles", ContentValues().apply { put("payload", gson.toJson(p)) }, "id=?", arrayOf(p.id)) }

    /** Series of the same source whose title has the same video identity as [parent], at most 32. */
    fun videoQualityParents(parent: Media): List<Media> = readableDatabase.rawQuery(
        "SELECT payload FROM media WHERE source=? AND kind='SERIES'", arrayOf(parent.sourceId)
    ).use { c ->
        buildList {
            // Every series of the source is decoded and compared by title identity; once 32
            // matches are held, later matches are skipped but the scan goes on.
            while (c.moveToNext()) decodeMedia(c.columnString("payload"))
                .takeIf { videoIdentity(it.title) == videoIdentity(parent.title) && size < 32 }
                ?.let(::add)
        }
    }

    /**
     * Only movies and episodes have quality variants; every other kind returns just itself.
     */
    fun videoQualities(current: Media): List<Media> {
        if (current.kind !in listOf(MediaKind.MOVIE, MediaKind.EPISODE)) return listOf(current)
        val parent = current.parentId.takeIf(String::isNotBlank)?.let(::media)
        val parents = parent?.let(::videoQualityParents).orEmpty()
        val byId = parents.associateBy(Media::id)
        val requested = parents.map(Media::id)
        // Episodes are limited to the parents that share the series identity; with no such
        // parents, every row of the same kind in the source is scanned.
        val scope = if (requested.isEmpty()) "" else
            " AND parent IN (${requested.joinToString(",") { "?" }})"
        return readableDatabase.rawQuery(
            "SELECT payload FROM media WHERE source=? AND kind=?$scope",
            listOf(current.sourceId, current.kind.name).plus(requested).toTypedArray()
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    val row = decodeMedia(c.columnString("payload"))
                    val row_parent = byId[row.parentId]
                    // sameVideo decides each match, the current row included. qualityTitle is the
                    // matching parent's title when there is one, and otherwise the row's own
                    // title.
                    if (sameVideo(current, row, parent, row_parent)) add(row.copy(
                        qualityTitle = row_parent?.title ?: row.title
                    ))
                }
            }
        }
    }

    /**
     * With a French key, alternatives are the live rows of the same source sharing that key.
     * Without one, all live rows of the source are scanned and kept when qualityGroup of their
     * titles is equal.
     */
    fun liveAlternatives(current: Media): List<Media> {
        val key = FrenchChannels.match(current)?.key
        return (if (key.isNullOrBlank()) readableDatabase.rawQuery(
            "SELECT payload FROM media WHERE kind='LIVE' AND source=?", arrayOf(current.sourceId)
        ) else readableDatabase.rawQuery(
            "SELECT payload FROM media WHERE kind='LIVE' AND source=? AND french_key=?",
            arrayOf(current.sourceId, key)
        )).use { c -> buildList {
            while (c.moveToNext()) decodeMedia(c.columnString("payload")).takeIf { row ->
                row.sourceId == current.sourceId &&
                    (key != null || qualityGroup(row.title) == qualityGroup(current.title))
            }?.let(::add)
        } }
    }

    /**
     * Counts the series' episodes in its own source. Adult episodes are left out unless the
     * profile is not a child profile and is unlocked; rows still at adult=-1 count as adult.
     * Episodes whose category is hidden, bare or with the SERIES:: prefix, are left out too. An
     * episode is seen when watched or at 95% of a positive duration, so 10 episodes with 3 seen
     * yield (10, 3, 7); COALESCE turns the empty sum into 0.
     */
    fun seriesSummary(parent: Media, profile: Profile, unlocked: Boolean): SeriesSummary =
        readableDatabase.rawQuery(
            "SELECT COUNT(*),COALESCE(SUM(CASE WHEN st.watched=1 OR(st.duration>0 AND st.position>=st.duration*0.95) THEN 1 ELSE 0 END),0) " +
                "FROM media e LEFT JOIN states st ON st.media=e.id AND st.profile=? " +
                "WHERE e.kind='EPISODE' AND e.parent=? AND e.source=? AND(e.adult=0 OR ?='1') AND NOT EXISTS(SELECT 1 FROM hidden h WHERE h.profile=? " +
                "AND(h.category=e.category OR h.category='SERIES::'||e.category))",
            arrayOf(profile.id, parent.id, parent.sourceId, if (!profile.child && unlocked) "1" else "0", profile.id)
        ).use { c ->
            c.moveToFirst(); SeriesSummary(c.getInt(0), c.getInt(1), c.getInt(0) - c.getInt(1), parent.episodeIndexCompleteAt > 0)
        }

    /**
     * Each stored row becomes a state, and watched is also set when reachedResumeEnd accepts the
     * position and duration.
     */
    fun states(profile: String, aggregate: Boolean = true): Map<String, PlaybackState> {
        val result = readableDatabase.rawQuery("SELECT * FROM states WHERE profile=?", arrayOf(profile)).use { c ->
            generateSequence { if (c.moveToNext()) PlaybackState(
                profile, c.columnString("media"), c.columnInt("favorite") == 1, c.columnLong("position"),
                c.columnLong("duration"), c.columnInt("watched") == 1 ||
                    reachedResumeEnd(c.columnLong("position"), c.columnLong("duration")), c.columnLong("updated"),
                c.columnInt("continue_hidden") == 1
            ) else null }.associateBy(PlaybackState::mediaId).toMutableMap()
        }
        // With aggregate, entries keyed by series id are added for every series with at least one
        // episode state.
        if (!aggregate) return result
        readableDatabase.rawQuery(
            "SELECT e.parent AS series,COUNT(*) AS total,\n" +
                "            SUM(CASE WHEN st.watched=1 OR(st.duration>0 AND st.position>=st.duration*0.95) THEN 1 ELSE 0 END) AS seen,\n" +
                "            SUM(CASE WHEN st.position>0 OR st.watched=1 THEN 1 ELSE 0 END) AS started\n" +
                "            FROM media e LEFT JOIN states st ON st.media=e.id AND st.profile=?\n" +
                "            WHERE e.kind='EPISODE' AND e.parent IN " +
                "(SELECT m.parent FROM states s JOIN media m ON m.id=s.media WHERE s.profile=? AND m.kind='EPISODE') GROUP BY e.parent",
            arrayOf(profile, profile)
        ).use { c ->
            while (c.moveToNext()) {
                val id = c.columnString("series")
                // A series counts as watched only when every episode is seen; positionMs is set to
                // 1 as a started flag. A series with 4 episodes, 2 seen and 1 started gets
                // watched=false and positionMs=1. An existing state for the series id keeps its
                // other fields.
                result[id] = (result[id] ?: PlaybackState(profile, id)).copy(
                    watched = c.columnLong("seen") == c.columnLong("total"),
                    positionMs = if (c.columnLong("started") > 0) 1 else 0
                )
            }
        }
        return result
    }
    /**
     * Same mapping as states for one row, or null when none exists.
     */
    fun state(profile: String, media: String) = readableDatabase.rawQuery("SELECT * FROM states WHERE profile=? AND media=?", arrayOf(profile, media)).use { c ->
        if (c.moveToFirst()) PlaybackState(
            profile, media, c.columnInt("favorite") == 1, c.columnLong("position"),
            c.columnLong("duration"), c.columnInt("watched") == 1 ||
                reachedResumeEnd(c.columnLong("position"), c.columnLong("duration")), c.columnLong("updated"),
            c.columnInt("continue_hidden") == 1
        ) else null
    }
    /**
     * An entry must have started, not be watched or hidden, and be below 95% when the duration is
     * known: a position of 57,000 with a duration of 60,000 is excluded, since 57,000 >= 57,000.
     * Multiplying by 1.0 makes SQLite compare as real numbers, and limit is clamped to 1..500.
     */
    fun resumeMedia(profile: String, limit: Int = 60): List<Media> = readableDatabase.rawQuery(
        "SELECT m.payload FROM states st JOIN media m ON m.id=st.media JOIN sources s ON s.id=m.source " +
            "WHERE st.profile=? AND st.position>0 AND st.watched=0 AND st.continue_hidden=0 AND (st.duration<=0 OR st.position*1.0<st.duration*0.95) AND $activeSourceSql " +
            "AND m.kind IN ('MOVIE','EPISODE') ORDER BY st.updated DESC LIMIT ${limit.coerceIn(1, 500)}",
        arrayOf(profile)
    ).use { c -> generateSequence { if (c.moveToNext()) decodeMedia(c.getString(0)) else null }.toList() }

    /** Hides the media, or every episode of a series, from the resume list without touching its progress. */
    fun hideContinue(profile: String, media: Media) {
        val values = ContentValues().apply { put("continue_hidden", 1) }
        // For a series, every state whose media row has this series as parent is updated.
        if (media.kind == MediaKind.SERIES) writableDatabase.update(
            "states", values, "profile=? AND media IN (SELECT id FROM media WHERE parent=?)", arrayOf(profile, media.id)
        ) else writableDatabase.update("states", values, "profile=? AND media=?", arrayOf(profile, media.id))
    }
    /** Updates or inserts the state; progress on an episode follows its series unless a follow row already exists. */
    fun putState(s: PlaybackState) {
        val values = ContentValues().apply {
            put("profile", s.profileId); put("media", s.mediaId); put("favorite", if (s.favorite) 1 else 0)
            put("position", s.positionMs); put("duration", s.durationMs); put("watched", if (s.watched) 1 else 0)
            put("updated", s.updatedAt); put("continue_hidden", if (s.continueHidden) 1 else 0)
        }
        // An update is tried first and an insert only when no row matched; insertOrThrow throws if
        // the insert fails, for example when the profile row does not exist.
        if (writableDatabase.update("states", values, "profile=? AND media=?", arrayOf(s.profileId, s.mediaId)) == 0)
            writableDatabase.insertOrThrow("states", null, values)
        // A follow is seeded only for started or watched progress. INSERT OR IGNORE keeps any
        // existing row, an explicit unfollow included, and the SELECT yields nothing unless the
        // media is an episode whose parent is a series.
        if (s.positionMs > 0 || s.watched) writableDatabase.compileStatement(
            "INSERT OR IGNORE INTO series_follows(profile,series,following,updated) " +
                "SELECT ?,m.parent,1,? FROM media m JOIN media parent ON parent.id=m.parent " +
                "WHERE m.id=? AND m.kind='EPISODE' AND parent.kind='SERIES'"
        ).let { statement ->
            val inserted = statement.use {
                it.bindString(1, s.profileId); it.bindLong(2, s.updatedAt); it.bindString(3, s.mediaId)
                // executeInsert returns -1 when no row was inserted, so followRevision is bumped
                // only for a new follow.
                it.executeInsert()
            }
            if (inserted != -1L) followChanges.update { it + 1 }
        }
    }

    /**
     * Hidden categories are stored with their kind prefix, such as "SERIES::Drama".
     */
    fun hidden(profile: String): Set<String> = readableDatabase.rawQuery("SELECT category FROM hidden WHERE profile=?", arrayOf(profile)).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }
    fun setHidden(profile: String, category: String, value: Boolean) {
        // CONFLICT_IGNORE makes hiding an already hidden category do nothing; unhiding one that is
        // not hidden deletes nothing.
        if (value) writableDatabase.insertWithOnConflict("hidden", null, ContentValues().apply { put("profile", profile); put("category", category) }, SQLiteDatabase.CONFLICT_IGNORE)
        else writableDatabase.delete("hidden", "profile=? AND category=?", arrayOf(profile, category))
    }
    fun groups(profile: String): List<PersonalGroup> = readableDatabase.rawQuery("SELECT payload FROM personal_groups WHERE profile=?", arrayOf(profile)).use { c -> generateSequence { if (c.moveToNext()) gson.fromJson(c.getString(0), PersonalGroup::class.java) else null }.toList() }
    /**
     * Replaces the whole group row by id.
     */
    fun putGroup(g: PersonalGroup) { writableDatabase.insertWithOnConflict("personal_groups", null, ContentValues().apply { put("id", g.id); put("profile", g.profileId); put("payload", gson.toJson(g)) }, SQLiteDatabase.CONFLICT_REPLACE) }
    fun deleteGroup(id: String) { writableDatabase.delete("personal_groups", "id=?", arrayOf(id)) }
    /**
     * Removes every programme of every source.
     */
    fun clearEpg() { writableDatabase.delete("programmes", null, null) }
    /**
     * The counter goes up before the transaction begins and down only after endTransaction, so
     * cached queries made anywhere in that span skip the caches. If action throws,
     * setTransactionSuccessful is never called, the work rolls back, and the exception propagates.
     */
    fun <T> transaction(action: (SQLiteDatabase) -> T): T {
        val db = writableDatabase
        activeTransactions.incrementAndGet()
        return try {
            db.beginTransaction()
            try { action(db).also { db.setTransactionSuccessful() } } finally { db.endTransaction() }
        } finally { activeTransactions.decrementAndGet() }
    }
    /**
     * These cursor helpers throw IllegalArgumentException when the named column is absent from the
     * result.
     */
    private fun android.database.Cursor.columnString(n: String) = getString(getColumnIndexOrThrow(n))
    private fun android.database.Cursor.columnLong(n: String) = getLong(getColumnIndexOrThrow(n))
    private fun android.database.Cursor.columnInt(n: String) = getInt(getColumnIndexOrThrow(n))
    /**
     * Lets the helper classes in this module decode rows laid out as payload then video id, the
     * same way as items.
     */
    internal fun catalogueRow(cursor: Cursor) = withTrailer(cursor)

    /**
     * Created on first use and bound to this database.
     */
    val catalogue by lazy { CatalogueQuery(this) }
    /**
     * programmes calls it for per-channel guide keys and manual channel choices.
     */
    val guide by lazy { GuideMapping(this) }
    val personal by lazy { PersonalRows(this) }
    /**
     * insertMedia passes every movie it writes to it.
     */
    internal val films by lazy { FilmGroups(this) }
}
