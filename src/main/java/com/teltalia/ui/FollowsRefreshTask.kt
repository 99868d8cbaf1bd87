/*
 * After a 100 ms delay, refreshes follows, but only if the model is initialized by then.
 */
package com.teltalia.ui

import kotlinx.coroutines.delay

private class FollowsRefreshTask(private val model: AppViewModel) : suspend (Long) -> Unit {
    override suspend fun invoke(value: Long) {
        delay(100)
        if (model.initialized) {
            model.refreshFollows()
        }
    }
}
