/*
 * Sets or clears a profile's watch-later mark on an item, applying it to each accessible
 * active-source version of a movie in one transaction.
 */
package com.teltalia.ui

import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.canAccess

internal suspend fun AppViewModel.applyWatchLater(profile: String, m: Media, value: Boolean) {
    val current = _state.value
    // Fails with IllegalArgumentException unless the profile is the current one and the item is
    // accessible.
    require(current.profile.id == profile && canAccess(m, current.profile, current.unlocked, current.hidden))
    val versions = if (m.kind == MediaKind.MOVIE) repo.db.films.versionsFor(m, profile).filter { canAccess(it, current.profile, current.unlocked, current.hidden) && repo.db.sources().any { s -> s.id == it.sourceId && s.active } } else listOf(m)
    repo.db.transaction { for (item in versions) repo.db.personal.watch(profile, item, value) }
}
