package com.teltalia.ui

import com.teltalia.domain.Media
import com.teltalia.domain.PersonalGroup
import java.util.Collections

/** Échange un item d'un groupe avec celui situé delta positions plus loin (borné à la liste ; delta -1 = vers l'avant). */
internal fun AppViewModel.moveGroupItem(group: PersonalGroup, media: Media, delta: Int) {
    val ids = group.mediaIds.toMutableList()
    val i = ids.indexOf(media.id)
    // A media item that is not in the group leaves it unchanged.
    if (i < 0) return
    // At either end the item swaps with itself: i=0 with delta -1 gives j=0.
    val j = (i + delta).coerceIn(0, ids.lastIndex)
    Collections.swap(ids, i, j)
    repo.db.putGroup(group.copy(mediaIds = ids))
}
