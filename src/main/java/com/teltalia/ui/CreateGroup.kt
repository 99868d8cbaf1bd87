/*
 * Saves a new group with a random UUID for the current profile, its name cut to 50 characters,
 * holding the media if given.
 */
package com.teltalia.ui

import com.teltalia.domain.Media
import com.teltalia.domain.PersonalGroup

import java.util.UUID

internal suspend fun AppViewModel.createGroup(name: String, media: Media?) = repo.db.putGroup(PersonalGroup(UUID.randomUUID().toString(), _state.value.profile.id, name.take(50), listOfNotNull(media?.id)))
