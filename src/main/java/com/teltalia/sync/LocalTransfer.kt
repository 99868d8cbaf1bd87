/*
 * Turns every profile's catalog data, the settings and the non-demo source list into one JSON
 * snapshot with Gson, and merges such a snapshot back into CatalogDb. Import checks size, format
 * and field bounds, then writes profiles, states, follows, season reads, personal rows, groups and
 * hidden keys within one db.transaction call. It returns cleaned settings instead of storing them.
 */
package com.teltalia.sync

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.teltalia.data.AvatarStore
import com.teltalia.data.CatalogDb
import com.teltalia.data.Settings
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Profile
import com.teltalia.domain.Source
import com.teltalia.domain.SourceFailure
import com.teltalia.domain.SourceKind
import com.teltalia.domain.categoryKey
import com.teltalia.domain.validProfileTheme

/**
 * Échange tout en local, sans compte et sans backend. Les sources n'y figurent
 * que par leur identifiant, leur nom et leur type.
 */
class LocalTransfer(private val db: CatalogDb) {
    /**
     * Map and set results are flattened to lists so Gson writes plain arrays, and DEMO sources are
     * dropped before being reduced to references.
     */
    fun export(settings: Settings): String = Gson().toJson(
        LocalSnapshot(
            profiles = db.profiles().map { p ->
                ProfileExport(
                    p.id, p.name, p.child,
                    db.states(p.id, false).values.toList(),
                    db.groups(p.id),
                    db.hidden(p.id).toList(),
                    p.avatar, p.themeId,
                    db.follows(p.id).values.toList(),
                    db.seasonReads(p.id).toList(),
                    db.personal.rows(p.id),
                )
            },
            settings = settings,
            sources = db.sources().filter { it.kind != SourceKind.DEMO }
                .map { SourceReference(it.id, it.name, it.kind) },
        ),
    )

    /**
     * A failed require throws IllegalArgumentException, and a Gson parse error becomes
     * SourceFailure.
     */
    fun import(json: String): Settings {
        require(json.length <= 10_000_000) { "Fichier trop volumineux (10 Mo maximum)." }
        val snapshot = try {
            Gson().fromJson(json, LocalSnapshot::class.java)
        } catch (_: Exception) {
            throw SourceFailure("Fichier de sauvegarde invalide.")
        }
        // This runs before any database write, so an incompatible file changes nothing.
        require(snapshot.format == "kbe-local" && snapshot.version == 1 && snapshot.profiles.size <= 50) {
            "Format de sauvegarde incompatible."
        }
        // Read once before writing, so a profile id repeated in the snapshot goes through
        // putProfile twice if it was new.
        val current = db.profiles().associateBy { it.id }
        db.transaction {
            snapshot.sources.orEmpty().forEach { source ->
                require(source.id.length <= 100 && source.name.length <= 100)
                // Known source ids are left untouched, and unknown ones are added inactive,
                // because the snapshot holds no more than id, name and kind.
                if (db.sources().none { it.id == source.id }) db.putSource(
                    Source(source.id, source.name, source.kind, active = false),
                )
            }
            snapshot.profiles.forEach { p ->
                require(p.id.length <= 100 && p.name.length <= 100 && p.states.size <= 100_000 && p.groups.size <= 500)
                require(validProfileTheme(p.themeId)) { "Thème de sauvegarde invalide." }
                require(AvatarStore.validate(p.avatar)) { "Avatar de sauvegarde invalide." }
                // Existing profiles keep their child flag and other stored fields. Only name,
                // avatar and theme are overwritten.
                if (p.id !in current) db.putProfile(Profile(p.id, p.name, p.child, avatar = p.avatar, themeId = p.themeId)) else
                    db.updateProfile(current.getValue(p.id).copy(name = p.name, avatar = p.avatar, themeId = p.themeId))
                p.states.forEach {
                    require(it.mediaId.length <= 200)
                    // States are tied to the importing profile and negative times are clamped,
                    // e.g. positionMs -500 becomes 0.
                    db.putState(it.copy(profileId = p.id, positionMs = it.positionMs.coerceAtLeast(0), durationMs = it.durationMs.coerceAtLeast(0)))
                }
                // Suivis et saisons lues peuvent manquer dans une sauvegarde ;
                // leur nombre est borné contre un fichier trafiqué.
                require((p.follows?.size ?: 0) <= 100_000)
                p.follows.orEmpty().forEach {
                    require(it.seriesId.isNotEmpty() && it.seriesId.length <= 200)
                    db.putFollow(p.id, it.copy(updatedAt = it.updatedAt.coerceAtLeast(0)))
                }
                require((p.seasonReads?.size ?: 0) <= 100_000)
                p.seasonReads.orEmpty().forEach { db.putSeasonRead(p.id, it) }
                // Lignes personnelles du profil, facultatives elles aussi.
                require((p.personal?.size ?: 0) <= 100_000)
                // Each data string must parse as a JSON object or the parser throws. Deleted is
                // true only when it equals 1.
                p.personal.orEmpty().forEach { db.personal.put(p.id, it.entity, JsonParser.parseString(it.data).asJsonObject, it.deleted == 1) }
                p.groups.forEach { require(it.mediaIds.size <= 20_000); db.putGroup(it.copy(profileId = p.id)) }
                // A bare key is expanded to one categoryKey per kind, so "x" is hidden under LIVE,
                // MOVIE and SERIES.
                p.hidden.forEach { key ->
                    if (key.contains("::")) db.setHidden(p.id, key, true)
                    else listOf(MediaKind.LIVE, MediaKind.MOVIE, MediaKind.SERIES)
                        .forEach { db.setHidden(p.id, categoryKey(it, key), true) }
                }
            }
        }
        // The active profile is reset to "main" and values are forced into fixed ranges, e.g.
        // syncHours 8 becomes 0, textScale 2.0 becomes 1.3, and a NaN playbackSpeed becomes 1.
        return snapshot.settings.copy(
            profile = "main", syncHours = snapshot.settings.syncHours.takeIf { it in listOf(0, 6, 12, 24) } ?: 0,
            textScale = snapshot.settings.textScale.coerceIn(0.85f, 1.3f),
            nextEpisodeLeadSeconds = snapshot.settings.nextEpisodeLeadSeconds.takeIf { it in listOf(0, 30, 60, 90, 120) } ?: 0,
            playbackSpeed = snapshot.settings.playbackSpeed?.takeIf(Float::isFinite)?.coerceIn(0.5f, 2f) ?: 1f,
            subtitleScale = snapshot.settings.subtitleScale?.takeIf(Float::isFinite)?.coerceIn(0.75f, 2f) ?: 1f,
            videoQuotaGiB = snapshot.settings.videoQuotaGiB?.takeIf(Float::isFinite)?.coerceIn(0f, 2_048f) ?: 0f,
            cleanupDays = snapshot.settings.cleanupDays.coerceIn(0, 365),
            liveBufferMinutes = snapshot.settings.liveBufferMinutes.coerceIn(0, 30),
        )
    }
}
