/*
 * Produces the suggestions result for the end of fullscreen movie or episode playback. A
 * RelatedSuggestionsPrefetch bound to the composition's coroutine scope gets a context built from
 * the UI state and a loader calling vm.related. The composable collects its state flow and
 * preloads the returned rows' web posters through Coil. Its caller only sees state that matches
 * the current context.
 */
package com.teltalia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.Coil
import coil.request.ImageRequest
import com.teltalia.data.JellyfinClient
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.RelatedContext
import com.teltalia.domain.RelatedResult
import com.teltalia.domain.RelatedSuggestionsPrefetch
import com.teltalia.domain.SourceKind
import com.teltalia.domain.preferredActiveSources
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

@Composable
internal fun rememberEndSuggestions(
    vm: AppViewModel,
    s: UiState,
    media: Media?,
    fullscreen: Boolean,
): RelatedResult {
    val scope = rememberCoroutineScope()
    val prefetch = remember(scope) { RelatedSuggestionsPrefetch(scope) }
    val state = prefetch.state.collectAsStateWithLifecycle()
    // A null media yields a null kind, which is not in the set, so eligible is false.
    val eligible = fullscreen && media?.kind in setOf(MediaKind.MOVIE, MediaKind.EPISODE)
    // Context is null unless eligible, and media is checked non-null here, so the media!! below
    // cannot throw.
    val context = eligible.takeIf { it && media != null }?.let {
        RelatedContext(
            mediaId = media!!.id,
            profileId = s.profile.id,
            unlocked = s.unlocked,
            hidden = s.hidden.toSet(),
            sourceIds = preferredActiveSources(s.sources).map { it.id }.toSet(),
        )
    }
    // Restarts whenever context differs from the last key, including a change to null.
    LaunchedEffect(context) {
        prefetch.prepare(context) { vm.related(requireNotNull(media)) }
    }
    val appContext = LocalContext.current
    val lowPerformance = LocalDevicePerformance.current.light
    // Warm the image cache with the suggestion posters, skipped on light devices.
    LaunchedEffect(state.value.rows, lowPerformance) {
        if (lowPerformance) return@LaunchedEffect
        // Waits until every poster request finishes. A new rows value cancels this effect and any
        // requests still running.
        coroutineScope {
            state.value.rows.map { row ->
                async {
                    val item = row.media
                    if (item.poster.startsWith("http://") || item.poster.startsWith("https://")) {
                        val request = ImageRequest.Builder(appContext)
                            .data(item.poster)
                            .size(400, 600)
                        // Adds the Jellyfin client's headers when the row's source is a Jellyfin
                        // source.
                        s.sources.firstOrNull { it.id == item.sourceId && it.kind == SourceKind.JELLYFIN }?.let { source ->
                            JellyfinClient().headers(source).forEach { (name, value) -> request.addHeader(name, value) }
                        }
                        Coil.imageLoader(appContext).execute(request.build())
                    }
                }
            }.awaitAll()
        }
    }
    // Hides a result left over from an earlier context. The fallback reports loading true when a
    // context exists and false when it is null.
    return if (state.value.context == context) state.value
    else RelatedResult(context, loading = context != null)
}
