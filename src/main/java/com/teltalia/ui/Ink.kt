package com.teltalia.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's main palette, always read from the active theme. */
object Ink {
    /**
     * Getters read LocalPalette.current, so they work only inside composition and follow the
     * nearest provided palette.
     */
    val background: Color
        @Composable get() = LocalPalette.current.background
    val surface: Color
        @Composable get() = LocalPalette.current.surface
    val raised: Color
        @Composable get() = LocalPalette.current.raised
    val text: Color
        @Composable get() = LocalPalette.current.text
    val muted: Color
        @Composable get() = LocalPalette.current.muted
    /**
     * gold returns the palette's accent, whatever colour that is.
     */
    val gold: Color
        @Composable get() = LocalPalette.current.accent
    /**
     * teal returns the palette's secondary colour.
     */
    val teal: Color
        @Composable get() = LocalPalette.current.secondary
    val line: Color
        @Composable get() = LocalPalette.current.line
    val onAccent: Color
        @Composable get() = LocalPalette.current.onAccent
}
