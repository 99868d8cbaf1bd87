/*
 * Builds the spoken accessibility label for a programme card from the channel, title, day and time
 * range.
 */
package com.teltalia.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.teltalia.domain.Media
import com.teltalia.domain.Programme

internal class ProgrammeCardContentDescription(
    private val channel: Media,
    private val p: Programme,
    private val dayLabel: String,
    private val planned: Boolean,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // This reads as "channel · title · day · start à end", and " · Enregistrement prévu" is
        // appended only when planned is true.
        semantics.contentDescription =
            "${channel.title} · ${p.title} · $dayLabel · ${timeLabel(p.start)} à ${timeLabel(p.end)}" +
            if (planned) " · Enregistrement prévu" else ""
    }
}
