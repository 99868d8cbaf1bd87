/*
 * Builds the hero banner at the top of a lazy list. When a featured media item exists, it stacks
 * the artwork, two gradient scrims and a bottom-left column of labels, metadata and actions.
 * Otherwise it shows an empty state that invites the user to add a source. The featured item, the
 * UI state and the callbacks are fixed when the object is built, and every composition of invoke
 * reads them.
 */
package com.teltalia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind

/**
 * Holds no Compose state of its own; favourites, sources and language come from s, and every user
 * action is passed out through the callbacks.
 */
internal class FeaturedItemContent(
    private val featured: Media?,
    private val onSources: () -> Unit,
    private val s: UiState,
    private val onSelect: (Media) -> Unit,
    private val onPlay: (Media) -> Unit,
    private val onFavorite: (Media) -> Unit,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Box returns Unit, so the let block never yields null; the EmptyState branch after the
        // elvis runs only when featured is null.
        featured?.let { media ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(if (isTv()) 330.dp else 350.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Passes the source in s.sources whose id matches media.sourceId, or null when no
                // source matches.
                Artwork(
                    media,
                    Modifier.fillMaxSize(),
                    true,
                    s.sources.firstOrNull { it.id == media.sourceId })
                // Darkens the left edge, where the text column sits, and fades to transparent on
                // the right so the artwork shows there.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Ink.background,
                                    Ink.background.copy(alpha = .72f),
                                    Color.Transparent
                                )
                            )
                        )
                )
                // Drawn after the horizontal scrim, so it sits on top and blends the bottom edge
                // into the page background.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    Ink.background
                                )
                            )
                        )
                )
                // Pinned to the bottom-left corner above both scrims and capped at 540dp wide, so
                // long titles wrap instead of spanning the banner.
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(24.dp)
                        .widthIn(max = 540.dp), verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Only an exact sourceId match selects the first label.
                    Eyebrow(if (media.sourceId == "kbe-demo-v1") "STUDIO NOVA / DÉMONSTRATION" else "À DÉCOUVRIR DANS VOTRE COLLECTION")
                    Text(
                        media.title,
                        color = Ink.text,
                        fontSize = if (isTv()) 38.sp else 32.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 40.sp
                    )
                    // Empty parts are filtered out before joining, so no separator is left
                    // dangling; for example year "2021", an empty category and rating "7.5" give
                    // "2021   ·   ★ 7.5". If all three are empty, the line is blank.
                    Text(
                        listOf(
                            media.year,
                            media.category,
                            media.rating.takeIf { it.isNotEmpty() }?.let { "★ $it" } ?: "")
                            .filter { it.isNotEmpty() }
                            .joinToString("   ·   "),
                        color = Ink.muted,
                        fontSize = 12.sp
                    )
                    // A blank description falls back to a generic sentence, and the text is cut to
                    // two lines with an ellipsis.
                    Text(
                        media.description.ifBlank { "Retrouvez les détails et les versions proposées par votre source." },
                        color = Ink.text.copy(alpha = .85f),
                        fontSize = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Series open their details through onSelect under the untranslated label
                        // "Découvrir"; other kinds play directly through onPlay under a localized
                        // label.
                        Action(
                            if (media.kind == MediaKind.SERIES) "Découvrir" else tr(
                                s.settings.language,
                                "▶ Lecture",
                                "▶ Play",
                                "▶ Reproducir"
                            ), { if (media.kind == MediaKind.SERIES) onSelect(media) else onPlay(media) }, primary = true
                        )
                        Action(
                            tr(s.settings.language, "Informations", "Details", "Información"),
                            { onSelect(media) })
                        // The star is filled only when s.states has an entry for media.id and its
                        // favorite is true; a missing entry shows the empty star.
                        Action(
                            if ((s.states[media.id]?.favorite == true)) "★" else "☆",
                            { onFavorite(media) })
                    }
                }
            }
        } ?: EmptyState(
            "Votre écran, votre collection",
            "Ajoutez une source pour retrouver vos chaînes, films et séries.",
            "Ajouter une source",
            onSources
        )
    }
}
