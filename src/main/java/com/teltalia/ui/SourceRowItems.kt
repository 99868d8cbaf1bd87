/*
 * Builds the action buttons for one source as separate lazy-list items: activate and refresh
 * always, plus edit, an optional XMLTV import and delete for non-demo sources. Buttons either call
 * the supplied callbacks or write the shared editing, adding and deleting states.
 */
package com.teltalia.ui

import androidx.compose.runtime.MutableState
import com.teltalia.domain.Source
import com.teltalia.domain.SourceKind

internal class SourceRowItems(
    private val source: Source,
    private val onActive: (Source) -> Unit,
    private val onSave: (Source) -> Unit,
    private val editing: MutableState<Source?>,
    private val adding: MutableState<Boolean>,
    private val onEpg: (Source) -> Unit,
    private val deleting: MutableState<Source?>,
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(lazyRow: androidx.compose.foundation.lazy.LazyListScope) {
        lazyRow.item {
            val active = if (source.active) "● Active" else "Activer"
            Action(active, { onActive(source) }, selected = source.active)
        }
        lazyRow.item {
            Action("Actualiser", { onSave(source) })
        }
        if (source.kind != SourceKind.DEMO) {
            lazyRow.item {
                Action("Modifier", {
                    editing.value = source
                    adding.value = true
                })
            }
            // XMLTV import is offered when an EPG URL is set, and for XTREAM sources even when
            // that URL is blank.
            if (source.config.epgUrl.isNotBlank() || source.kind == SourceKind.XTREAM) {
                lazyRow.item {
                    Action("Importer XMLTV", { onEpg(source) })
                }
            }
            lazyRow.item {
                // Only records the source in deleting; whatever observes that state carries out
                // the removal.
                Action("Supprimer", { deleting.value = source })
            }
        }
    }
}
