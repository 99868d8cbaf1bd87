/*
 * Holds one stored guide reminder and derives its alert time and a French status label from its
 * programme and lead.
 */
package com.teltalia.reminders

import com.teltalia.data.ReminderProgramme

data class GuideReminder(
    val entity: String,
    val profileId: String,
    val mediaId: String,
    val channel: String,
    val programme: ReminderProgramme,
    val leadMinutes: Int,
    val adult: Boolean = false,
    val confirmed: Boolean = false
) {
    /**
     * Lead minutes become milliseconds before the start: start 3_600_000 with lead 10 gives
     * 3_000_000.
     */
    val at: Long get() = programme.start - leadMinutes * 60_000L
    /**
     * An ended programme shows as finished even when confirmed.
     */
    val status: String get() = when {
        programme.end <= System.currentTimeMillis() -> "Terminé"
        confirmed -> "Programmé"
        else -> "Horaire à vérifier dans le guide"
    }
}
