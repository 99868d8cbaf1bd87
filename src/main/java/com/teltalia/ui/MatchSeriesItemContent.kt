/*
 * Renders the row for one show as an action, labelled with its title, premiere year and language,
 * that passes the show to the choose callback when tapped.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.teltalia.domain.TvmazeShow

internal class MatchSeriesItemContent(
    private val items: List<TvmazeShow>,
    private val onChoose: (TvmazeShow) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index outside the list throws here.
        val show = items[index]
        // take(4) keeps the first four characters of premiered, so a value beginning with a year
        // shows just that year, while a blank one shows the placeholder; remember rebuilds the
        // action only when onChoose or show changes.
        Action(
            show.title + " · " + show.premiered.take(4).ifBlank { "année inconnue" } + " · " + show.language,
            remember(onChoose, show) { ChooseShowAction(onChoose, show) },
            Modifier.fillMaxWidth().testTag("follow-match-show-${show.id}"),
        )
    }
}
