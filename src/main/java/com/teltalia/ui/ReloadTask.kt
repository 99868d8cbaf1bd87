/*
 * After a one-second delay, reloads the model, but only if it is initialized by then.
 */
package com.teltalia.ui

import kotlinx.coroutines.delay

private class ReloadTask(private val model: AppViewModel) : suspend (Long) -> Unit {
    override suspend fun invoke(value: Long) {
        delay(1000)
        if (model.initialized) {
            model.reload()
        }
    }
}
