/*
 * Clears the stored EPG data from the repository database when invoked.
 */
package com.teltalia.ui

import kotlinx.coroutines.CoroutineScope

internal class EpgClearer(private val model: AppViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.repo.db.clearEpg()
    }
}
