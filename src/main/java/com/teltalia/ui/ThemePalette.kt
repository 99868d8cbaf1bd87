/*
 * Groups the nine colors of one theme into a data class compared by value.
 */
package com.teltalia.ui

import androidx.compose.ui.graphics.Color

data class ThemePalette(
    val background: Color,
    val surface: Color,
    val raised: Color,
    val text: Color,
    val muted: Color,
    val line: Color,
    val accent: Color,
    val secondary: Color,
    val onAccent: Color
)
