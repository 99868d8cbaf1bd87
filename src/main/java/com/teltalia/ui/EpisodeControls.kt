package com.teltalia.ui

/** The next-episode state together with the actions the prompt offers. */
data class EpisodeControls(
    val state: EpisodeNextState,
    val cancel: () -> Unit,
    val playNext: () -> Unit,
    val retry: () -> Unit,
    val reset: () -> Unit,
)
