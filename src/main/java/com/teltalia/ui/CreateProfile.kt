/*
 * Creates a profile with a random UUID id and saves it through repo.db.putProfile, passing
 * pair.first and pair.second through unchanged.
 */
package com.teltalia.ui

import com.teltalia.domain.Profile
import java.util.UUID

/** Crée un profil (PIN optionnel, restriction enfant, thème dédié). */
internal fun AppViewModel.profile(
    name: String,
    child: Boolean,
    pair: Pair<String, String>,
    avatar: String?,
    themeId: String?
) {
    // The name is cut to 40 characters, and a blank result, such as all spaces, becomes "Profil".
    repo.db.putProfile(
        Profile(
            UUID.randomUUID().toString(), name.take(40).ifBlank { "Profil" },
            child, pair.first, pair.second, avatar, themeId
        )
    )
}
