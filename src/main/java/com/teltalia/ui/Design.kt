/*
 * Supplies the app's Compose theme and a set of shared building blocks. KbeTheme resolves a theme
 * from an id and an accent, builds a Material colour scheme, and publishes device performance,
 * accent, palette and visual style through composition locals. Action, SectionTitle and EmptyState
 * read those locals; outside KbeTheme, LocalAccent and LocalDevicePerformance fall back to their
 * declared defaults. isTv decides whether Action draws a TV Button with focus scaling and a thick
 * focus ring, or a clickable Box with a gradient fill. demoDrawable maps demo keys to bundled
 * images, and tr picks one of three language strings.
 */
package com.teltalia.ui

import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.compose.foundation.BorderStroke
import com.teltalia.KbeApp
import com.teltalia.R
import com.teltalia.data.DevicePerformance

/**
 * Default for content composed outside KbeTheme; KbeTheme replaces it with the application's
 * current performance state, whose `light` flag turns off colour animation and focus scaling in
 * Action.
 */
val LocalDevicePerformance = staticCompositionLocalOf { DevicePerformance(false) }
/**
 * Fallback accent for content outside KbeTheme; inside it, the resolved palette's accent is
 * provided instead.
 */
val LocalAccent = staticCompositionLocalOf { Color(0xFFDBC18E) }
/** The television UI override that isTv() reads first; false unless provided. */
val LocalTelevisionUi = staticCompositionLocalOf { false }

/**
 * True on Android TV / Google TV. Detected from the television UI override,
 * UI_MODE_TYPE_TELEVISION, the flag computed by the application, or the
 * leanback/television system features.
 */
@Composable
fun isTv(): Boolean {
    val override = LocalTelevisionUi.current
    if (override) return true
    // The mask keeps only the UI mode type bits, so night-mode bits in uiMode cannot hide a
    // television type; the infix `and` binds tighter than `==`.
    if (LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) return true
    val app = LocalContext.current.applicationContext
    // The application may already know whether the device has TV features;
    // otherwise the PackageManager is probed once instead of on each recomposition.
    return (app as? KbeApp)?.hasTelevisionFeatures ?: remember(app) {
        // Either feature is enough to count as TV.
        app.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            app.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }
}

@Composable
fun KbeTheme(accent: String, themeId: String? = null, content: @Composable () -> Unit) {
    val app = LocalContext.current.applicationContext as? KbeApp
    // Collecting the state as Compose state makes the whole theme recompose when the performance
    // state changes; without a KbeApp, the default DevicePerformance(false) is used.
    val state = app?.performance?.state?.collectAsState()
    val dp = state?.value ?: DevicePerformance(false)
    val theme = AppThemes.resolve(themeId, accent)
    val p = theme.palette
    // Keep the native status/navigation bars in sync with the themed background.
    ApplySystemBars(theme.light, p.background)
    // Both schemes set the same roles from the palette; the light/dark choice only changes the
    // Material defaults for roles not listed here.
    val scheme = if (theme.light) lightColorScheme(
        primary = p.accent, onPrimary = p.onAccent, secondary = p.secondary,
        background = p.background, onBackground = p.text,
        surface = p.surface, onSurface = p.text,
        surfaceVariant = p.raised, onSurfaceVariant = p.muted, outline = p.line,
    ) else darkColorScheme(
        primary = p.accent, onPrimary = p.onAccent, secondary = p.secondary,
        background = p.background, onBackground = p.text,
        surface = p.surface, onSurface = p.text,
        surfaceVariant = p.raised, onSurfaceVariant = p.muted, outline = p.line,
    )
    // The locals wrap MaterialTheme, so content sees both the custom locals and the Material
    // scheme.
    CompositionLocalProvider(
        LocalDevicePerformance provides dp,
        LocalAccent provides p.accent,
        LocalPalette provides p,
        LocalVisualStyle provides theme.style,
    ) {
        // Only the medium shape and two text styles are overridden; the other slots keep Material
        // defaults. The corner radius comes from the same style value that Action uses for its own
        // shape.
        MaterialTheme(
            colorScheme = scheme,
            shapes = Shapes(medium = RoundedCornerShape(theme.style.corner.dp)),
            typography = Typography(
                titleLarge = TextStyle(fontSize = theme.style.titleSize.sp, fontWeight = FontWeight.SemiBold),
                bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
            ),
        ) { content() }
    }
}

/**
 * Draws one action in one of two ways: a TV Button when isTv() is true, otherwise a focusable,
 * clickable Box. Both paths invoke onFocus each time the action gains focus.
 */
@Composable
fun Action(text: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    primary: Boolean = false, selected: Boolean = false, enabled: Boolean = true,
    onFocus: (() -> Unit)? = null,
) {
    RemoteInputHost()
    // The same source is handed to Button or clickable below, so `focused` reflects that element's
    // own focus.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // Active context accent.
    val accent = LocalAccent.current
    val style = LocalVisualStyle.current
    val shape = RoundedCornerShape(style.corner.dp)
    val tv = isTv()

    // Sur Android TV, garde l'élément qui reçoit le focus dans la zone visible.
    val bringIntoViewRequester = remember { androidx.compose.foundation.relocation.BringIntoViewRequester() }
    // Keyed on focus and tv, so the effect restarts on each focus gain and only scrolls on TV.
    androidx.compose.runtime.LaunchedEffect(focused, tv) {
        if (focused && tv) bringIntoViewRequester.bringIntoView()
    }

    // The early return at the end of this branch means the Box path below is never reached on TV.
    if (tv) {
        // TV button: the pill fills with the accent once focused and the label
        // flips to the on-accent ink; a thick ring marks the focus.
        val tvModifier = modifier
            .bringIntoViewRequester(bringIntoViewRequester)
            .onFocusChanged { if (it.isFocused) onFocus?.invoke() }
        // On low-end devices the focused scale stays at 1f instead of growing 4% (1.04f).
        val lowEnd = LocalDevicePerformance.current.light
        // Un cadre « focus » épais (4dp) entoure l'action. La bordure au repos
        // adopte la couleur d'accent quand l'action est `primary`.
        val restingBorder = if (primary) accent else Ink.line
        Button(
            onClick = onClick,
            modifier = tvModifier,
            enabled = enabled,
            scale = ButtonDefaults.scale(focusedScale = if (lowEnd) 1f else 1.04f),
            shape = ButtonDefaults.shape(shape = shape),
            // Fond opaque (raised) pour les actions primaires ou sélectionnées.
            colors = ButtonDefaults.colors(
                containerColor = when {
                    // Primary and selected share the raised fill; primary differs only by its
                    // accent label and resting border.
                    primary -> Ink.raised
                    selected -> Ink.raised
                    else -> Ink.surface
                },
                contentColor = when {
                    primary -> accent
                    else -> Ink.text
                },
                focusedContainerColor = accent,
                focusedContentColor = Ink.onAccent,
            ),
            border = ButtonDefaults.border(
                border = Border(BorderStroke(
                    width = 1.dp,
                    color = restingBorder,
                ), shape = shape),
                focusedBorder = Border(
                    border = BorderStroke(width = 4.dp, color = Ink.text),
                    inset = 2.dp,
                    shape = shape,
                ),
            ),
            interactionSource = source,
        ) {
            // The label takes the on-accent colour when the focused pill fills
            // with the accent.
            val textColor = when {
                // Focus is checked first so a focused primary action gets on-accent text on the
                // accent fill, not accent text on accent.
                focused -> Ink.onAccent
                primary -> accent
                else -> Ink.text
            }
            Text(
                text,
                color = textColor,
                fontSize = 13.sp,
                fontWeight = if (primary || selected) FontWeight.Bold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Ends the TV path here.
        return
    }

    // Focused/primary = accent; selected = raised; otherwise surface.
    val from = when {
        // Example: a focused, unselected action fills with the accent; a selected, unfocused,
        // non-primary one fills with raised.
        focused || primary -> accent
        selected -> Ink.raised
        else -> Ink.surface
    }
    // Réduction d'effets : aucune animation de couleur.
    val fill = if (LocalDevicePerformance.current.light) from
    else androidx.compose.animation.animateColorAsState(from, label = "action").value
    // The glass gradient only applies at rest to non-primary actions. For example, a selected
    // glass action fades from raised at 95% alpha to raised at 80%. In every other case, both
    // stops are the same colour, which gives a flat fill.
    val surfaceColors = if (style.glass && !focused && !primary) listOf(Ink.raised.copy(alpha = 0.95f), fill.copy(alpha = 0.80f))
        else listOf(fill, fill)

    // Clip comes before background so the gradient follows the rounded shape. Padding comes last,
    // so it sits inside the border. With indication set to null there is no ripple, so feedback
    // comes only from the fill and border changes.
    Box(
        modifier = modifier
            .clip(shape)
            .background(Brush.verticalGradient(surfaceColors))
            .border(if (focused) 2.dp else 1.dp, if (focused) Ink.text else if (selected) accent else Ink.line, shape)
            .onFocusChanged { if (it.isFocused) onFocus?.invoke() }
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The label follows the fill colour on focus or for primary actions.
        val textColor = when {
            // Focused or primary actions keep on-accent text even when disabled; otherwise
            // disabled actions use muted text. The TV path never uses muted.
            primary || focused -> Ink.onAccent
            enabled -> Ink.text
            else -> Ink.muted
        }
        Text(
            text,
            color = textColor,
            fontSize = 13.sp,
            fontWeight = if (primary || selected) FontWeight.Bold else FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Kotlin's uppercase() is locale-invariant, so the label casing does not depend on the device
 * language.
 */
@Composable
fun Eyebrow(text: String) = Text(
    text.uppercase(), color = Ink.teal, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
)

@Composable
fun SectionTitle(title: String, subtitle: String = "", action: (@Composable () -> Unit)? = null) {
    // Réserve à droite la place du coin de navigation.
    val cornerEnd = LocalNavigationCorner.current
    Row(
        Modifier.fillMaxWidth().padding(end = cornerEnd).padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1 gives the title column all the width the action does not take, which keeps the
        // action at the end.
        Column(Modifier.weight(1f)) {
            // The section heading size follows the theme's visual style.
            Text(title, color = Ink.text, fontSize = LocalVisualStyle.current.titleSize.sp, fontWeight = FontWeight.SemiBold)
            // An empty subtitle draws nothing, so no blank line is left.
            if (subtitle.isNotEmpty()) Text(subtitle, color = Ink.muted, fontSize = 12.sp)
        }
        action?.invoke()
    }
}

@Composable
fun EmptyState(title: String, text: String, button: String = "", action: () -> Unit = {}) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The fixed eyebrow text is passed through Eyebrow's uppercase().
        Eyebrow("KBE / VOTRE COLLECTION")
        Text(
            title, color = Ink.text, fontSize = 27.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text, color = Ink.muted,
            modifier = Modifier.widthIn(max = 520.dp),
        )
        // With the default empty button, no action is drawn and the no-op action is never used.
        if (button.isNotEmpty()) Action(button, action, primary = true)
    }
}

/**
 * Returns a drawable resource id. The "demo:" prefix is removed if present, and unmatched keys
 * (including empty) fall through to nocturne. For example, "demo:atlas" with wide=true gives
 * atlas_wide, and "demo:xyz" gives nocturne_poster.
 */
fun demoDrawable(key: String, wide: Boolean = false): Int {
    val slug = key.removePrefix("demo:")
    return when (slug) {
        "orbite", "orbit" -> if (wide) R.drawable.orbite_wide else R.drawable.orbite_poster
        "horizons" -> if (wide) R.drawable.horizons_wide else R.drawable.horizons_poster
        "atlas" -> if (wide) R.drawable.atlas_wide else R.drawable.atlas_poster
        "matiere" -> if (wide) R.drawable.matiere_wide else R.drawable.matiere_poster
        else -> if (wide) R.drawable.nocturne_wide else R.drawable.nocturne_poster
    }
}

/**
 * Matching is exact and case-sensitive: "en" and "es" select their strings, and anything else
 * (such as "EN" or "") falls back to French.
 */
fun tr(lang: String, fr: String, en: String, es: String): String =
    if (lang == "en") en else if (lang == "es") es else fr
