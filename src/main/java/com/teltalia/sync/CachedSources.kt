/*
 * Copies sources from an older on-device catalog database into the target catalog, along with
 * their media, programmes and trailer links. A source is copied only if it is not DEMO, has been
 * synced, and is not already present by id or by kind, URL and username. When the cloud lists live
 * source rows, the source must also match one of them after decryption. The copy attaches the
 * cache file to the target connection, runs inside one transaction, and always detaches
 * afterwards.
 */
package com.teltalia.sync

import android.content.Context
import com.google.gson.Gson
import com.teltalia.data.CatalogDb
import com.teltalia.data.SecretStore
import com.teltalia.domain.SourceKind

internal fun reuseLocalSources(
    context: Context,
    secrets: SecretStore,
    local: WorkspaceFiles?,
    target: CatalogDb,
    remote: List<CloudRow>,
    owner: String,
    key: ByteArray?
) {
    local ?: return
    val cache = context.getDatabasePath(local.database).absolutePath
    // Stops when the cache path is the target's own file or when the cache file does not exist.
    if (cache == target.readableDatabase.path || !context.getDatabasePath(local.database).exists()) return
    // When this list is empty, every cached source that passes the other checks is accepted.
    // Otherwise a source must match a decrypted entry.
    val announced = remote.filter { it.collection == "source" && !it.deleted }
    val announcedSources = announced.mapNotNull { row ->
        key?.let {
            runCatching {
                SourceKind.valueOf(row.payload["kind"].asString) to
                    SourceVault.openSource(it, owner, row.entity_id, Gson().fromJson(row.payload["sealed"], SealedValue::class.java))
            }.getOrNull()
        }
    }
    val sources = target.sources()
    val cached = CatalogDb(context, secrets, local.database).use { db ->
        db.sources().filter { source ->
            source.kind != SourceKind.DEMO && source.syncedAt > 0 &&
                sources.none { it.id == source.id || (it.kind == source.kind && it.config.url == source.config.url && it.config.username == source.config.username) } &&
                (announced.isEmpty() || announcedSources.any { it.first == source.kind && it.second == source.config.copy(password = "", token = "") })
        }
    }
    if (cached.isEmpty()) return
    val database = target.writableDatabase
    // SQLite rejects ATTACH inside an open transaction, so it runs before target.transaction.
    database.execSQL("ATTACH DATABASE ? AS device_cache", arrayOf(cache))
    try {
        target.transaction {
            cached.forEach { source ->
                database.execSQL("INSERT OR IGNORE INTO sources SELECT * FROM device_cache.sources WHERE id=?", arrayOf(source.id))
                listOf("media", "programmes", "trailer_links").forEach { table ->
                    database.execSQL("INSERT OR IGNORE INTO $table SELECT * FROM device_cache.$table WHERE source=?", arrayOf(source.id))
                }
            }
        }
    } finally {
        database.execSQL("DETACH DATABASE device_cache")
    }
}
