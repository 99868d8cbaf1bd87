package com.teltalia.ui

import com.teltalia.data.Repository
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

/** Runs [action] while showing [label] as the in-flight task, reporting failures as a message.
 *  Cancellation is re-thrown; the label is always cleared afterwards. */
internal suspend fun AppViewModel.runTask(label: String, action: suspend () -> Unit) {
    try {
        // An empty label neither sets nor clears busy.
        if (label.isNotEmpty()) _state.update { it.copy(busy = label) }
        action()
    } catch (e: CancellationException) {
        // Rethrown so cancellation still stops the coroutine instead of being reported as an error
        // below.
        throw e
    } catch (e: Exception) {
        message(Repository.safeError(e))
    } finally {
        if (label.isNotEmpty()) _state.update { it.copy(busy = "") }
    }
}
