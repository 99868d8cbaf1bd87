/*
 * Renders a two-column picker of the themes in AppThemes.all, provides the palette and visual
 * style composition locals, and adjusts the window's system bars. ThemeChoices turns each theme
 * into a card and marks it selected by comparing ids, reporting taps through onChoose.
 * PlayerOverlayTheme reads the current palette and builds a dark overlay palette on top of the
 * first theme. It provides that palette and a Material dark scheme to its content, and calls
 * ApplySystemBars to set the bar appearance and restore it when the overlay leaves composition.
 */
package com.teltalia.ui

import android.os.Build
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * This default is used only when no provider sits above the reader; first() throws if
 * AppThemes.all is empty. As a static local, providing a new value recomposes the whole provided
 * subtree.
 */
val LocalPalette: ProvidableCompositionLocal<ThemePalette> =
    staticCompositionLocalOf { AppThemes.all.first().palette }

val LocalVisualStyle: ProvidableCompositionLocal<VisualStyle> =
    staticCompositionLocalOf { AppThemes.all.first().style }

@Composable
fun ThemeChoices(selected: String, onChoose: (String) -> Unit) {
    androidx.compose.foundation.layout.Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // chunked(2) yields pairs, so five themes give rows of 2, 2 and 1.
        AppThemes.all.chunked(2).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { theme ->
                    ThemeChoice(
                        theme = theme,
                        selected = selected == theme.id,
                        onClick = { onChoose(theme.id) },
                        modifier = Modifier.weight(1f)
                    )
                }
                // A lone card in the last row gets an equal-weight spacer beside it, so it keeps
                // half the row width like the cards above.
                if (row.size == 1) androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun ThemeChoice(
    theme: AppTheme,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    val p = theme.palette
    // Focus is tracked per card and fed by onFocusChanged; it only affects how the border is
    // drawn.
    var focused by remember { mutableStateOf(false) }
    val borderWidth = if (selected || focused) 3.dp else 1.dp
    // Selection outranks focus, so a card that is both selected and focused gets the accent border
    // at 3dp.
    val border = when {
        selected -> p.accent
        focused -> p.text
        else -> p.line
    }
    // Clipping comes before background so the fill is rounded. onFocusChanged sits above clickable
    // so it observes the focus that clickable provides. Padding comes last, so it falls inside the
    // border and the touch area.
    androidx.compose.foundation.layout.Column(
        modifier = modifier
            .testTag("theme-${theme.id}")
            .clip(RoundedCornerShape(12.dp))
            .background(p.background)
            .border(borderWidth, border, RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .semantics(mergeDescendants = false) {
                // The this. prefix targets the semantics property, because the parameter with the
                // same name would otherwise shadow it.
                this.selected = selected
                role = Role.RadioButton
            }
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Each swatch rounds its corners to a third of the style's corner value; for example,
            // a corner of 12 gives 4.dp.
            listOf(p.accent, p.secondary, p.raised).forEach { color ->
                Box(
                    Modifier
                        .size(18.dp)
                        .background(color, RoundedCornerShape((theme.style.corner / 3).dp))
                )
            }
        }
        Text(theme.name, color = p.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(theme.description, color = p.muted, fontSize = 10.sp, lineHeight = 13.sp)
    }
}

@Composable
fun PlayerOverlayTheme(content: @Composable () -> Unit) {
    val palette = LocalPalette.current
    // The bars always use dark-bar styling and the first theme's background, whatever the current
    // theme is.
    ApplySystemBars(light = false, background = AppThemes.all.first().palette.background)
    // luminance() returns a value from 0 to 1. Above 0.5, as with a background of 0.8, the fixed
    // accent, secondary and onAccent colors are used. Background, surface and text always come
    // from the first theme's palette.
    val overlayLuminance = palette.background.luminance()
    // Light themes get fixed overlay colors; dark themes keep their own accents.
    val overlayPalette = AppThemes.all.first().palette.copy(
        accent = if (overlayLuminance > 0.5f) Color(0xFFDCA778) else palette.accent,
        secondary = if (overlayLuminance > 0.5f) Color(0xFF7CCCB7) else palette.secondary,
        onAccent = if (overlayLuminance > 0.5f) Color(0xFF090D12) else palette.onAccent,
    )
    CompositionLocalProvider(
        LocalPalette provides overlayPalette,
        LocalAccent provides overlayPalette.accent,
    ) {
        // darkColorScheme fills every role not listed here with its own dark defaults.
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = overlayPalette.accent,
                onPrimary = overlayPalette.onAccent,
                secondary = overlayPalette.secondary,
                background = overlayPalette.background,
                onBackground = overlayPalette.text,
                surface = overlayPalette.surface,
                onSurface = overlayPalette.text,
            ),
            content = content,
        )
    }
}

@Composable
fun ApplySystemBars(light: Boolean, background: Color) {
    val activity = LocalActivity.current
    // When activity, light or background changes, the previous onDispose restores the old state
    // before the new values are applied.
    DisposableEffect(activity, light, background) {
        // With no activity, the controller is null, every write is skipped, and the saved flags
        // fall back to false.
        val controller = activity?.let { WindowCompat.getInsetsController(it.window, it.window.decorView) }
        val previousLightStatus = controller?.isAppearanceLightStatusBars ?: false
        val previousLightNavigation =
            controller?.isAppearanceLightNavigationBars ?: false
        val previousNavigationColor = activity?.window?.navigationBarColor
        controller?.isAppearanceLightStatusBars = light
        // If light is true on API 24, the status bar icons turn dark, but the navigation icons
        // stay light and the bar gets the fixed dark color so those icons remain visible.
        controller?.isAppearanceLightNavigationBars =
            light && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        // Light navigation bar icons need API 26; below that, keep a dark bar.
        val navigationColor = when {
            light && Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> 0xFF090D12.toInt()
            else -> background.toArgb()
        }
        activity?.let { it.window.navigationBarColor = navigationColor }
        // Restoring the values captured when this effect started lets nested uses, such as an
        // overlay above a screen, unwind to the outer screen's bar settings.
        onDispose {
            controller?.isAppearanceLightStatusBars = previousLightStatus
            controller?.isAppearanceLightNavigationBars = previousLightNavigation
            if (activity != null && previousNavigationColor != null) {
                activity.window.navigationBarColor = previousNavigationColor
            }
        }
    }
}
