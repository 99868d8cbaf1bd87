/*
 * Holds one theme's id, name, description, palette and style; light defaults to false.
 */
package com.teltalia.ui

data class AppTheme(
    val id: String,
    val name: String,
    val description: String,
    val palette: ThemePalette,
    val style: VisualStyle,
    val light: Boolean = false
)
