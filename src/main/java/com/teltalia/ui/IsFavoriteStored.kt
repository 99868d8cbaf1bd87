/*
 * Reads the stored favourite flag, or false when this profile has no stored state for the media.
 */
package com.teltalia.ui

import com.teltalia.domain.Media

internal suspend fun AppViewModel.isFavoriteStored(profile: String, m: Media): Boolean = repo.db.state(profile, m.id)?.favorite ?: false
