package com.teltalia.ui

import com.teltalia.data.ProgrammeViewport
import com.teltalia.domain.Media

import kotlin.jvm.internal.Ref

/**
 * Shows one page of a channel in the viewport and records its source revision.
 *
 * The viewport is forced only when the source revision changed since the last
 * page was shown.
 */
internal suspend fun showRevision(
    triple: Triple<List<Media>, Pair<Long, Long>, Int>,
    lastRefresh: Ref.IntRef,
    viewport: ProgrammeViewport,
) {
    // The Pair<Long, Long> element is not used here.
    val (list, _, revision) = triple
    // Force only when the revision differs from the last one shown.
    viewport.show(list, revision != lastRefresh.element)
    lastRefresh.element = revision
}
