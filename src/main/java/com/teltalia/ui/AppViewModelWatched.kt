/*
 * Marks an item watched or unwatched for a profile. A series expands to its stored episodes,
 * optionally limited to one season and filtered by the snapshot's access rules, and its details
 * are fetched first if no episodes exist yet. All state writes share one transaction and reset the
 * playback position.
 */
package com.teltalia.ui

import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.PlaybackState
import com.teltalia.domain.canAccess

internal suspend fun AppViewModel.applyWatched(
    m: Media,
    value: Boolean?,
    season: Int?,
    snapshot: UiState,
    profile: String
) {
    val targets = when (m.kind) {
        MediaKind.MOVIE -> listOf(m)
        MediaKind.SERIES -> {
            // Load the series details first if no episodes are stored yet
            if (repo.db.items(
                    MediaKind.EPISODE,
                    "",
                    "",
                    m.id,
                    1
                ).isEmpty()
            ) repo.detail(m)
            // Reads at most 20,000 episodes, so a larger series is only partly covered.
            repo.db.items(
                MediaKind.EPISODE,
                "",
                "",
                m.id,
                20_000
            ).filter {
                (season == null || it.season == season) && canAccess(
                    it,
                    snapshot.profile,
                    snapshot.unlocked,
                    snapshot.hidden
                )
            }
        }
        else -> listOf(m)
    }
    // A null value toggles: if any target is not marked watched, all become watched, and only when
    // every target is already watched do they all become unwatched.
    val seen = value
        ?: targets.any { repo.db.state(profile, it.id)?.watched != true }
    repo.db.transaction {
        targets.forEach {
            val old = repo.db.state(profile, it.id)
                ?: PlaybackState(profile, it.id)
            // updatedAt always moves ahead of the stored value, even when the clock is behind it;
            // for example, a stored 1000 and a clock of 900 give 1001.
            repo.db.putState(
                old.copy(
                    positionMs = 0L,
                    watched = seen,
                    updatedAt = maxOf(
                        System.currentTimeMillis(),
                        old.updatedAt + 1
                    )
                )
            )
        }
        // The series' own row is updated only for a whole-series change, not for a single season.
        if (m.kind == MediaKind.SERIES && season == null) {
            val old = repo.db.state(profile, m.id)
                ?: PlaybackState(profile, m.id)
            repo.db.putState(
                old.copy(
                    positionMs = 0L,
                    watched = seen,
                    updatedAt = maxOf(
                        System.currentTimeMillis(),
                        old.updatedAt + 1
                    )
                )
            )
        }
    }
}
