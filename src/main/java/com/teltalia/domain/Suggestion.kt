/*
 * Pairs one Media value with a free-text reason string.
 */
package com.teltalia.domain

data class Suggestion(val media: Media, val reason: String)
