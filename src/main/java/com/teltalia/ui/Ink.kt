package com.teltalia.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Palet utama app ini, selalu baca dari tema aktif. */
object Ink {
    /**
     * Getters read LocalPalette.current, so they work only inside composition and follow the
     * nearest provided palette.
     */
    val Background: Color
        @Composable get() = LocalPalette.current.background
    val Surface: Color
        @Composable get() = LocalPalette.current.surface
    val Raised: Color
        @Composable get() = LocalPalette.current.raised
    val Text: Color
        @Composable get() = LocalPalette.current.text
    val Muted: Color
        @Composable get() = LocalPalette.current.muted
    /**
     * Gold returns the palette's accent, whatever colour that is.
     */
    val Gold: Color
        @Composable get() = LocalPalette.current.accent
    /**
     * Teal returns the palette's secondary colour.
     */
    val Teal: Color
        @Composable get() = LocalPalette.current.secondary
    val Line: Color
        @Composable get() = LocalPalette.current.line
    val OnAccent: Color
        @Composable get() = LocalPalette.current.onAccent
}
