/*
 * Applies one visibility choice to every listed category of a media kind for a profile, inside a
 * single database transaction.
 */
package com.teltalia.ui

import com.teltalia.domain.MediaKind

internal class HideCategoriesTransaction(private val model: AppViewModel, private val categories: List<String>, private val profile: String, private val kind: MediaKind, private val visible: Boolean) {
    operator fun invoke() {
        model.repo.db.transaction {
            categories.forEach {
                // The stored flag means hidden, so visible=true clears it.
                model.repo.db.setHidden(profile, com.teltalia.domain.categoryKey(kind, it), !visible)
            }
        }
    }
}
