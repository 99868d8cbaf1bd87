/*
 * Keeps a local catalogue in CatalogDb in step with remote sources (Xtream, Jellyfin, M3U
 * playlists from the network or a content URI, and a built-in demo catalogue), then enriches
 * media, imports XMLTV guides, loads series details and channel programmes, and builds replay
 * media. Every database-touching call runs on Dispatchers.IO. Only sync holds syncLock, so
 * catalogue replacements never interleave. initialize seeds a profile and the demo catalogue.
 * activateSource and the sync transaction keep the demo source and real sources from being active
 * together. Failures reach callers as SourceFailure, whose user-facing French text comes from
 * safeError.
 */
package com.teltalia.data

import android.content.Context
import android.net.Uri
import android.util.Log
import com.teltalia.BuildConfig
import com.teltalia.KbeApp
import com.teltalia.domain.M3uParser
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Profile
import com.teltalia.domain.Programme
import com.teltalia.domain.Source
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceFailure
import com.teltalia.domain.SourceKind
import com.teltalia.domain.XmlTvGuide
import com.teltalia.domain.XmlTvParser
import com.teltalia.domain.stableId
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * By default the metadata scheduler queues CatalogIndexWorker while the database reports a pending
 * index, and MetadataWorker otherwise, passing the force flag through to it.
 */
class Repository(
    val context: Context,
    val db: CatalogDb = CatalogDb(context, Vault(context)),
    val xtream: XtreamClient = XtreamClient(),
    val jellyfin: JellyfinClient = JellyfinClient(),
    private val metadataScheduler: (Context, CatalogDb, Boolean) -> Unit = { ctx, database, forceResume ->
        if (database.hasPendingIndex()) CatalogIndexWorker.schedule(ctx)
        else MetadataWorker.schedule(ctx, database, forceResume)
    }
) {
    // The probe's fetch lambda delegates to xtream.epgCancellable with true as its third argument,
    // sharing this repository's db and Xtream client.
    val replayAvailability = ReplayAvailabilityProbe(db, { source, media ->
        xtream.epgCancellable(source, media, true)
    })
    // Serialises sync calls, so a second sync waits until the first has replaced its catalogue or
    // failed.
    private val syncLock = Mutex()

    // Reads state once to take a cheap early return, then re-reads every condition inside the
    // transaction, so the writes act on the state seen under the transaction rather than on the
    // first snapshot.
    suspend fun initialize(includeDemo: Boolean = true): Unit = withContext(Dispatchers.IO) {
        val sources = db.sources()
        val realActive = sources.any { it.active && it.kind != SourceKind.DEMO }
        val needsDemo = includeDemo && sources.none { it.kind == SourceKind.DEMO }
        val needsDemoDisable = (realActive || !includeDemo) &&
            sources.any { it.kind == SourceKind.DEMO && it.active }
        // Demo programmes are needed only when the demo is wanted, no real source is active and
        // the guide for "kbe-demo-v1" has no current programmes.
        val needsProgrammes = includeDemo && !realActive && !db.hasCurrentProgrammes("kbe-demo-v1")
        // Returns early only when a profile exists and none of the three demo adjustments is
        // needed.
        if (db.profiles().isNotEmpty() && !needsDemo && !needsDemoDisable && !needsProgrammes) return@withContext
        db.transaction {
            if (db.profiles().isEmpty()) db.putProfile(Profile("main", "Principal"))
            val current = db.sources()
            val currentRealActive = current.any { it.active && it.kind != SourceKind.DEMO }
            // A newly inserted demo catalogue starts active only when no real source is active, so
            // it never competes with a real one.
            if (includeDemo && current.none { it.kind == SourceKind.DEMO }) {
                db.replaceCatalog(
                    DemoCatalogue.source.copy(
                        active = !currentRealActive,
                        syncedAt = System.currentTimeMillis()
                    ),
                    DemoCatalogue.items()
                )
            }
            // Any active demo source is switched off once a real source is active or the demo is
            // excluded.
            if (currentRealActive || !includeDemo) {
                current.filter { it.kind == SourceKind.DEMO && it.active }.forEach { db.updateSource(it.copy(active = false)) }
            }
            if (
                includeDemo &&
                !currentRealActive &&
                !db.hasCurrentProgrammes("kbe-demo-v1")
            ) {
                db.putProgrammes("kbe-demo-v1", DemoCatalogue.programmes())
            }
        }
    }

    // Returns the stored or updated source on success; on failure, stores the error text on the
    // source and throws SourceFailure.
    suspend fun sync(
        original: Source,
        onlyIfMissing: Boolean = false,
        progress: (String) -> Unit = {}
    ): Source = syncLock.withLock {
        withContext(Dispatchers.IO) {
            val whileOffline = db.sources().firstOrNull { it.id == original.id }
            // With onlyIfMissing, it returns the caller's source untouched when the stored copy is
            // gone, inactive or differently configured. It returns the stored copy when a
            // catalogue already exists.
            if (onlyIfMissing) {
                // Only fills a missing catalogue of a stored, active source with unchanged config.
                if (whileOffline == null || !whileOffline.active || whileOffline.config != original.config) return@withContext original
                if (db.hasSourceCatalogue(original.id)) return@withContext whileOffline
            }
            // Starting from the stored copy keeps its persisted fields when only filling a missing
            // catalogue.
            var current = if (onlyIfMissing && whileOffline != null) whileOffline else original
            try {
                progress("Connexion à ${current.name}")
                val items = when (current.kind) {
                    SourceKind.DEMO -> DemoCatalogue.items()
                    SourceKind.XTREAM -> xtream.catalogue(current, progress)
                    // authenticate returns an updated source, which is assigned to current before
                    // the catalogue request, so the catalogue uses it and it is what gets saved.
                    SourceKind.JELLYFIN -> jellyfin.authenticate(current).also { current = it }.let { jellyfin.catalogue(current, progress) }
                    SourceKind.M3U -> {
                        val playlist = if (current.config.url.startsWith("content://")) {
                            context.contentResolver.openInputStream(Uri.parse(current.config.url))?.use { stream ->
                                M3uParser.parse(stream.bufferedReader(), current.id)
                            } ?: throw SourceFailure("Fichier local inaccessible. Sélectionnez-le à nouveau.")
                        } else Network.response(
                            Request.Builder().url(current.config.url).build()
                        ).use { response ->
                            response.body?.charStream()?.let { M3uParser.parse(it, current.id, current.config.url) }
                                ?: throw SourceFailure("Liste vide.")
                        }
                        // An HLS playlist becomes one LIVE item whose id derives from the source
                        // id and URL, so repeated syncs keep the same id.
                        if (playlist.hls) listOf(Media(
                            id = stableId(current.id, current.config.url), sourceId = current.id,
                            remoteId = "hls", kind = MediaKind.LIVE, title = current.name,
                            url = current.config.url, description = "Flux HLS"
                        )) else {
                            if (current.config.epgUrl.isBlank() && playlist.epgUrl.isNotBlank()) {
                                // Adopt the playlist's guide URL when none is configured.
                                current = current.copy(config = current.config.copy(epgUrl = playlist.epgUrl))
                            }
                            playlist.items
                        }
                    }
                }
                // Stops here if the coroutine was cancelled during the download, before anything
                // is written to the database.
                ensureActive()
                // An empty result throws before replaceCatalog runs, so the stored catalogue is
                // left as it was.
                if (items.isEmpty()) throw SourceFailure("La source ne contient aucun média compatible.")
                current = current.copy(
                    syncedAt = System.currentTimeMillis(),
                    error = ""
                )
                // Replacing the catalogue and disabling active demo sources share one transaction,
                // so an active real source and an active demo are never committed together.
                db.transaction {
                    db.replaceCatalog(current, items)
                    if (current.active && current.kind != SourceKind.DEMO) {
                        db.sources().filter { it.kind == SourceKind.DEMO && it.active }
                            .forEach { kbe -> db.updateSource(kbe.copy(active = false)) }
                    }
                }
                // Demo programmes are written after the transaction, outside it.
                if (current.kind == SourceKind.DEMO) {
                    db.putProgrammes(current.id, DemoCatalogue.programmes())
                }
                scheduleMetadata()
                current
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Debug builds log only the exception class and four stack frames, not the
                // message.
                if (BuildConfig.DEBUG) {
                    Log.e(
                        "KbeSource",
                        "${error::class.java.name} at " + error.stackTrace
                            .take(4)
                            .joinToString()
                    )
                }
                // The error is saved on the caller's original source, not on current. An adopted
                // EPG URL or refreshed Jellyfin state is therefore not saved on failure, and a
                // source deleted meanwhile is not re-created.
                if (db.sources().any { it.id == original.id }) {
                    db.updateSource(original.copy(error = safeError(error)))
                }
                // The thrown failure carries the mapped text and keeps the original exception as
                // its cause.
                throw SourceFailure(safeError(error), error)
            }
        }
    }

    // source.active is the state before the toggle. Enabling the demo disables every active real
    // source, while enabling a real source disables only active demos, so several real sources can
    // stay active. Disabling touches nothing else.
    suspend fun activateSource(source: Source): Unit = withContext(Dispatchers.IO) {
        db.transaction {
            val enabling = !source.active
            if (enabling) {
                db.sources()
                    .filter { it.active && if (source.kind == SourceKind.DEMO) it.kind != SourceKind.DEMO else it.kind == SourceKind.DEMO }
                    .forEach { db.updateSource(it.copy(active = false)) }
            }
            db.updateSource(source.copy(active = enabling))
        }
    }

    /**
     * Schedules background metadata enrichment. Failures are logged and reported as
     * `false`; cancellation is still propagated.
     */
    fun scheduleMetadata(force: Boolean = false): Boolean {
        return try {
            // Outside a KbeApp application context, nothing is scheduled and true is still
            // returned.
            if (context.applicationContext is KbeApp) {
                if (force) {
                    // A forced run clears the metadata index before the scheduler is called.
                    db.resetMetadataIndex()
                }
                metadataScheduler(context, db, force)
            }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w(
                "KbeMetadata",
                "Deferred enrichment: ${error::class.java.name} at " +
                    error.stackTrace.take(4).joinToString()
            )
            false
        }
    }

    // The source must be active before the remote call and still active after it. Otherwise the
    // enriched media would be written for a source disabled in the meantime.
    suspend fun metadata(m: Media): Media = withContext(Dispatchers.IO) {
        val src = db.sources().firstOrNull { it.id == m.sourceId && it.active }
            ?: throw SourceFailure("Source désactivée ou supprimée.")
        // Sources without a metadata client only get metadataCheckedAt stamped with the current
        // time.
        val enriched = when (src.kind) {
            SourceKind.XTREAM -> xtream.metadata(src, m)
            SourceKind.JELLYFIN -> jellyfin.metadata(src, m)
            else -> m.copy(metadataCheckedAt = System.currentTimeMillis())
        }
        ensureActive()
        if (db.sources().none { it.id == src.id && it.active }) {
            throw SourceFailure("Source désactivée.")
        }
        db.putMedia(listOf(enriched))
        enriched
    }

    // Uses the configured EPG URL. For Xtream sources without one, it builds xmltv.php from the
    // server URL and the stored credentials. It returns the number of imported programmes.
    suspend fun importEpg(source: Source): Int = withContext(Dispatchers.IO) {
        val url = source.config.epgUrl.ifBlank {
            if (source.kind == SourceKind.XTREAM) {
                Network.url(
                    source.config.url,
                    "xmltv.php",
                    mapOf(
                        "username" to source.config.username,
                        "password" to source.config.password
                    )
                ).toString()
            } else ""
        }
        if (url.isBlank()) {
            throw SourceFailure(
                "Cette source ne fournit pas d’URL XMLTV. Ajoutez-en une dans sa configuration."
            )
        }
        // A missing response body yields an empty guide, which is still passed to importGuide.
        val guide = Network.response(Request.Builder().url(url).build()).use { response ->
            response.body
                ?.byteStream()
                ?.let(Network::xmlStream)
                ?.use { XmlTvParser.parseGuide(it, source.id) }
                ?: XmlTvGuide(emptyList(), emptyMap())
        }
        db.guide.importGuide(source.id, guide)
        guide.programmes.size
    }

    // Loads full details from the source's client; other kinds keep the media as given. Returns
    // the stored row, falling back to the fetched item and then to the input.
    suspend fun detail(m: Media): Media = withContext(Dispatchers.IO) {
        val src = db.sources().firstOrNull { it.id == m.sourceId } ?: throw SourceFailure("Source supprimée.")
        val full = when (src.kind) {
            SourceKind.XTREAM -> xtream.detail(src, m)
            SourceKind.JELLYFIN -> jellyfin.detail(src, m)
            else -> listOf(m)
        }
        // Only series from Xtream or Jellyfin are treated as a complete episode list for pruning.
        val fullEpisodeTree = m.kind == MediaKind.SERIES &&
            src.kind in listOf(SourceKind.XTREAM, SourceKind.JELLYFIN)
        db.transaction { sql ->
            if (fullEpisodeTree) {
                // Stored episodes of this series that the source no longer lists are removed.
                val observed = full
                    .filter { it.kind == MediaKind.EPISODE && it.parentId == m.id }
                    .mapTo(HashSet()) { it.id }
                // Stored episode ids of this series on this source are read first, and each one
                // missing from the fetched list is deleted before the fresh items are upserted.
                sql.rawQuery(
                    "SELECT id FROM media WHERE parent=? AND source=? AND kind='EPISODE'",
                    arrayOf(m.id, src.id)
                ).use { cursor ->
                    buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
                }.filter { it !in observed }
                    .forEach { sql.delete("media", "id=?", arrayOf(it)) }
            }
            db.putMedia(full.map { item ->
                if (fullEpisodeTree && item.id == m.id) {
                    // A negative episodeIndexCompleteAt is normalised to 0; any other value is
                    // replaced by the current time.
                    item.copy(
                        episodeIndexCompleteAt =
                            if (item.episodeIndexCompleteAt < 0L) 0L
                            else System.currentTimeMillis()
                    )
                } else {
                    item
                }
            })
        }
        db.media(m.id) ?: full.firstOrNull { it.id == m.id } ?: m
    }

    // Returns an empty list when the source no longer exists.
    suspend fun channelEpg(m: Media, archive: Boolean = false): List<Programme> = withContext(Dispatchers.IO) {
        val src = db.sources().firstOrNull { it.id == m.sourceId } ?: return@withContext emptyList()
        // Xtream channels have their programmes fetched and stored first; other kinds only read
        // what is already stored.
        if (src.kind == SourceKind.XTREAM) db.putProgrammes(src.id, xtream.epg(src, m, archive), false)
        // The window runs from 14 days back (1_209_600_000 ms) to one day ahead (86_400_000 ms).
        db.programmes(m, System.currentTimeMillis() - 1_209_600_000L, System.currentTimeMillis() + 86_400_000)
    }

    fun headers(m: Media): Map<String, String> {
        val source = db.sources().firstOrNull { it.id == m.sourceId }
        // Jellyfin headers are added after the media's own, so on a duplicate key the Jellyfin
        // value wins.
        return m.headers + if (source?.kind == SourceKind.JELLYFIN) jellyfin.headers(source) else emptyMap()
    }

    @Throws(SourceFailure::class)
    fun replay(m: Media, p: Programme): Media {
        val now = System.currentTimeMillis()
        if (
            m.catchupDays <= 0 ||
            p.start >= now ||
            p.start < now - m.catchupDays * 86_400_000L
        ) {
            throw SourceFailure("Cette émission n’est pas disponible en replay.")
        }
        val src = db.sources().firstOrNull { it.id == m.sourceId } ?: throw SourceFailure("Source supprimée.")
        val url = if (src.kind == SourceKind.XTREAM) xtream.replay(src, m, p) else {
            // Template placeholders take seconds. A programme from 3_600_000 to 7_200_000 ms gives
            // {utc} and {start} = 3600, {utcend} = 7200 and {duration} = 3600.
            m.catchupTemplate.takeIf(String::isNotBlank)?.replace("{utc}", (p.start / 1000).toString())
                ?.replace("{utcend}", (p.end / 1000).toString())
                ?.replace("{duration}", ((p.end - p.start) / 1000).toString())
                ?.replace("{start}", (p.start / 1000).toString())
                ?: throw SourceFailure("Le fournisseur ne fournit pas de format de replay exploitable.")
        }
        // The replay id is derived from the source id, the remote id and the programme start, so
        // the same programme always maps to the same replay item.
        return m.copy(
            id = stableId(src.id, "replay:${m.remoteId}:${p.start}"),
            kind = MediaKind.MOVIE, title = "${m.title} · ${p.title}",
            url = url, durationMs = p.end - p.start
        )
    }

    companion object {
        /**
         * The name is trimmed, and a blank name becomes "Ma source".
         */
        fun newSource(name: String, kind: SourceKind, config: SourceConfig) =
            Source(UUID.randomUUID().toString(), name.trim().ifBlank { "Ma source" }, kind, config)

        /**
         * A SourceFailure keeps its own message. Branch order matters: every specific network
         * exception listed is an IOException subclass and must match before the generic
         * IOException case.
         */
        fun safeError(e: Exception): String {
            if (e is SourceFailure) return e.message ?: "Source indisponible."
            return when (e) {
                is SocketTimeoutException -> "Délai dépassé. Réessayez avec une connexion stable."
                is UnknownHostException -> "Serveur introuvable (DNS). Vérifiez son adresse et le réseau de cet appareil."
                is SSLException -> "Connexion sécurisée refusée (TLS). Vérifiez la date de cet appareil et le certificat du serveur."
                is ConnectException -> "Le serveur refuse la connexion. Vérifiez le port, le réseau et les restrictions du fournisseur."
                is NoRouteToHostException -> "Aucune route vers le serveur sur ce réseau. Essayez un autre accès Internet."
                is IOException -> "Connexion impossible. Vérifiez le réseau et l’adresse du serveur."
                is IllegalArgumentException -> "Adresse ou données invalides. Vérifiez les champs."
                else -> "Les données reçues sont invalides ou indisponibles. Le catalogue précédent est conservé."
            }
        }
    }
}
