package com.teltalia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.teltalia.domain.Media
import com.teltalia.player.PlayerEngine

@Composable
internal fun LazyItemScope.SkipIntroItem(engine: PlayerEngine, markersState: MutableState<Media?>) {
    Action("Passer le générique", { seekPastIntro(engine, markersState) })
}

// Jumps to the end of the intro; while the markers are still null the click does nothing.
private fun seekPastIntro(engine: PlayerEngine, markersState: androidx.compose.runtime.MutableState<Media?>) {
    val markers = markersState.value ?: return
    engine.seekTo(markers.introEndMs)
}
