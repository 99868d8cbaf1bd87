package com.teltalia.ui

import com.teltalia.domain.Media
import com.teltalia.domain.Source
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Fetches one channel's guide programmes from the remote source and persists them.
 *
 * [scope] is checked for cancellation before the fetched list is stored.
 */
internal suspend fun AppViewModel.fetchAndStoreProgrammes(
    source: Source, media: Media, archive: Boolean, scope: CoroutineScope
) {
    val fresh = repo.xtream.epgCancellable(source, media, archive)
    // Throws if the scope was cancelled during the fetch, so a cancelled request never overwrites
    // the stored programmes.
    scope.ensureActive()
    repo.db.putProgrammes(media.sourceId, fresh, false)
}
