/*
 * Deletes the given personal group from the repository database by its id when invoked in a
 * coroutine.
 */
package com.teltalia.ui

import com.teltalia.domain.PersonalGroup
import kotlinx.coroutines.CoroutineScope

internal class GroupDeleter(
    private val model: AppViewModel,
    private val group: PersonalGroup,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.repo.db.deleteGroup(group.id)
    }
}
