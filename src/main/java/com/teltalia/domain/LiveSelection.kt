/*
 * Filters live channels by a selection key (all, favorites, the built-in French list, a personal
 * group or a category), then keeps one channel per group key for the replay guide.
 */
package com.teltalia.domain

object LiveSelection {
    const val ALL = ""
    const val FAVORITES = "★"
    fun label(key: String, groups: List<PersonalGroup>): String = when (key) {
        ALL -> "Toutes les chaînes"
        FAVORITES -> "Favoris"
        "builtin:french-channels" -> "Chaînes françaises"
        else -> groups.firstOrNull { it.id == key }?.name ?: key
    }
    /**
     * When enabled, channels sharing a FrenchChannels key (French selection only) or a title
     * qualityGroup form one list; otherwise each channel stands alone.
     */
    fun groups(channels: List<Media>, selection: String, enabled: Boolean): List<List<Media>> =
        if (!enabled) channels.map { listOf(it) } else channels.groupBy { channel ->
            if (selection == "builtin:french-channels") {
                FrenchChannels.match(channel)?.key ?: qualityGroup(channel.title)
            } else qualityGroup(channel.title)
        }.values.toList()
}
/**
 * Blank keys are dropped before normalizing, so an empty tvgId never matches.
 */
fun programmeChannelKeys(media: Media): Set<String> =
    listOf(media.tvgId, media.remoteId, media.title, qualityGroup(media.title))
        .filter { it.isNotBlank() }
        .map(::normalize)
        .toSet()
fun replayGuideChannels(
    channels: List<Media>,
    selection: String,
    states: Map<String, PlaybackState>,
    groups: List<PersonalGroup>,
    grouped: Boolean,
): List<Media> = channels
    .filter { media ->
        when (selection) {
            LiveSelection.ALL -> true
            LiveSelection.FAVORITES -> states[media.id]?.favorite == true
            "builtin:french-channels" -> FrenchChannels.match(media) != null
            else -> groups.firstOrNull { it.id == selection }?.mediaIds?.contains(media.id) ?: (media.category == selection)
        }
    }
    .let { filtered -> LiveSelection.groups(filtered, selection, grouped).map { it.first() } }
