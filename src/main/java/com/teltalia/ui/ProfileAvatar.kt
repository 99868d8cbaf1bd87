/*
 * Replaces only the avatar of an existing profile, after AvatarStore validation.
 */
package com.teltalia.ui

import com.teltalia.data.AvatarStore
import com.teltalia.domain.Profile

/** Choisir/changer UNIQUEMENT l'avatar d'un profil existant. */
internal suspend fun AppViewModel.profileAvatar(profile: Profile, avatar: String) {
    // A rejected avatar throws before updateProfile runs, so the profile stays unchanged.
    if (!AvatarStore.validate(avatar)) throw IllegalArgumentException("Avatar invalide.")
    updateProfile(profile.id) { it.copy(avatar = avatar) }
}
