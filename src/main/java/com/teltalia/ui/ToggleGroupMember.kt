/*
 * Saves a copy of the group with the media removed if present, otherwise added.
 */
package com.teltalia.ui

import com.teltalia.domain.Media
import com.teltalia.domain.PersonalGroup

internal suspend fun AppViewModel.toggleGroupMember(group: PersonalGroup, m: Media) = repo.db.putGroup(group.copy(mediaIds = if (m.id in group.mediaIds) group.mediaIds - m.id else group.mediaIds + m.id))
