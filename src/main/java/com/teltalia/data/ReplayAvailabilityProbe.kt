/*
 * Works out whether a profile has any channel with watchable past programmes by probing channels
 * on demand and caching each result for five minutes. verify walks the candidates the database
 * picks and loads their programmes: fetched for Xtream sources, read from the database otherwise.
 * It stores them and records a Check for each source and media pair. confirmedChannels hands the
 * media ids of fresh positive checks to the database query, but only those whose source still has
 * the same config and sync time. invalidate drops every check.
 */
package com.teltalia.data

import com.teltalia.domain.Media
import com.teltalia.domain.Profile
import com.teltalia.domain.Programme
import com.teltalia.domain.Source
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceKind
import com.teltalia.domain.preferredActiveSources
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * True only for an ended, non-empty programme that started inside the catch-up window, which is
 * capped at 14 days: with catchupDays 20 the window reaches 14 × 86_400_000 = 1_209_600_000 ms
 * before now.
 */
fun canReplayProgramme(
    media: Media,
    programme: Programme,
    now: Long,
    archiveFlagRequired: Boolean,
) = media.catchupDays > 0 && programme.end <= now && programme.end > programme.start &&
    programme.start > now - media.catchupDays.coerceAtMost(14) * 86_400_000L &&
    (!archiveFlagRequired || programme.archive)

class ReplayAvailabilityProbe(
    private val db: CatalogDb,
    private val fetch: suspend (Source, Media) -> List<Programme>,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // Keyed by "sourceId|mediaId".
    private val checks = ConcurrentHashMap<String, Check>()

    fun invalidate() {
        checks.clear()
    }

    fun available(profile: Profile, unlocked: Boolean, hidden: Set<String>) =
        confirmedChannels(profile, unlocked, hidden).isNotEmpty()

    fun confirmedChannels(profile: Profile, unlocked: Boolean, hidden: Set<String>): List<Media> {
        val active = preferredActiveSources(db.sources()).associateBy { it.id }
        val proven = checks.mapNotNull { (key, state) ->
            if (!state.available || clock() - state.at !in 0..300_000) return@mapNotNull null
            val source = active[key.substringBefore('|')] ?: return@mapNotNull null
            // A changed config or a resync of the source voids the check.
            if (source.config != state.config || source.syncedAt != state.syncedAt) return@mapNotNull null
            key.substringAfter('|')
        }.toSet()
        return db.confirmedReplayChannels(profile, unlocked, hidden, proven, clock())
    }

    suspend fun verify(profile: Profile, unlocked: Boolean, hidden: Set<String>) =
        withContext(Dispatchers.IO) {
            // Skips probing when the database already confirms a channel.
            if (available(profile, unlocked, hidden)) return@withContext
            val sources = preferredActiveSources(db.sources()).associateBy { it.id }
            // Unlike confirmedChannels, this also keeps fresh negative checks, so recently probed
            // channels are passed to the candidate query.
            val checked = checks.mapNotNull { (key, state) ->
                if (clock() - state.at in 0..300_000 &&
                    sources[key.substringBefore('|')]?.let {
                        it.config == state.config && it.syncedAt == state.syncedAt
                    } == true
                ) key.substringAfter('|') else null
            }.toSet()
            var failures = 0
            for (media in db.replayCandidates(profile, unlocked, hidden, checked, 12)) {
                ensureActive()
                val source = sources[media.sourceId] ?: continue
                try {
                    val rows = if (source.kind == SourceKind.XTREAM)
                        fetch(source, media)
                    else
                        db.programmes(
                            media,
                            clock() - media.catchupDays.coerceAtMost(14) * 86_400_000L,
                            clock(),
                        )
                    ensureActive()
                    // The load may take a while, so results are dropped if the source was removed,
                    // deactivated, reconfigured or resynced meanwhile.
                    val current = db.sources().any {
                        it.id == source.id && it.active &&
                            it.config == source.config && it.syncedAt == source.syncedAt
                    }
                    if (!current) continue
                    if (source.kind == SourceKind.XTREAM)
                        db.putProgrammes(source.id, rows, false)
                    db.putMedia(listOf(media))
                    // The archive flag is demanded only of Xtream programmes.
                    val positive = rows.any {
                        canReplayProgramme(media, it, clock(), source.kind == SourceKind.XTREAM)
                    }
                    checks[source.id + "|" + media.id] =
                        Check(source.config, source.syncedAt, clock(), positive)
                    if (positive) return@withContext
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    checks[source.id + "|" + media.id] =
                        Check(source.config, source.syncedAt, clock(), false)
                    // Probing stops after the second failed channel, so a broken source costs at
                    // most two failed requests.
                    if (++failures >= 2) return@withContext
                }
                // Pauses 250 ms between channels to spread out requests.
                delay(250)
            }
        }

    // Snapshot of the source state the result was taken under, plus when it was taken.
    private class Check(
        val config: SourceConfig,
        val syncedAt: Long,
        val at: Long,
        val available: Boolean,
    )
}
