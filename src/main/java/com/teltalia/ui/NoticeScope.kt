/*
 * Bundles a profile with target media and its series follows keyed by string.
 */
package com.teltalia.ui

import com.teltalia.domain.Media
import com.teltalia.domain.Profile
import com.teltalia.domain.SeriesFollow

internal data class NoticeScope(
    val profile: Profile,
    val targets: List<Media>,
    val follows: Map<String, SeriesFollow>,
)
