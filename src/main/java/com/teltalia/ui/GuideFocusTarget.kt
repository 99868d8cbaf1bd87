package com.teltalia.ui

/**
 * Where focus should land in the Guide.
 *
 * [programme] is null when the request is only to select the channel.
 */
data class GuideFocusTarget(val channel: String, val programme: String? = null)
