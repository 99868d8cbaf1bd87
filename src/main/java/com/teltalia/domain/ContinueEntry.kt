/*
 * Links the media item shown to the user with the item to play and its state.
 */
package com.teltalia.domain

data class ContinueEntry(
    val display: Media,
    val playback: Media,
    val state: PlaybackState
)
