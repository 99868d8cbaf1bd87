/*
 * Reads all stored profiles from the repository database in one call.
 */
package com.teltalia.ui

import com.teltalia.domain.Profile

internal class ProfileLoad(private val model: AppViewModel) {
    fun load(): List<Profile> {
        return model.repo.db.profiles()
    }
}
