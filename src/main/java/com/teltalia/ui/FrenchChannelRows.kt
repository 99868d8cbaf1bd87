/*
 * Loads the French channel rows directly from the repository database.
 */
package com.teltalia.ui

import com.teltalia.domain.Media

internal suspend fun AppViewModel.frenchChannelRows(): List<Media> = repo.db.frenchChannels()
