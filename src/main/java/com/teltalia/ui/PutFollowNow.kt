/*
 * Writes the given series follow straight to the database for the profile.
 */
package com.teltalia.ui

import com.teltalia.domain.SeriesFollow

internal suspend fun AppViewModel.putFollowNow(profile: String, desired: SeriesFollow) = repo.db.putFollow(profile, desired)
