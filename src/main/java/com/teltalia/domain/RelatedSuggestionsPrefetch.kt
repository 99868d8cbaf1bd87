/*
 * Loads suggestions for the latest context after a short pause and publishes loading, rows or
 * error through a StateFlow; each new context cancels the previous job.
 */
package com.teltalia.domain

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RelatedSuggestionsPrefetch(private val scope: CoroutineScope) {
    private var job: Job? = null
    private val mutable = MutableStateFlow(RelatedResult())
    val state: StateFlow<RelatedResult> = mutable.asStateFlow()

    fun prepare(context: RelatedContext?, load: suspend () -> List<Suggestion>) {
        // An equal context means the same request, so a repeated call keeps the running job.
        if (context == mutable.value.context) return
        job?.cancel()
        mutable.value = RelatedResult(context = context, loading = context != null)
        // Null clears the state without launching a load.
        if (context == null) return
        job = scope.launch {
            try {
                // Waits 750 ms so that rapid context changes cancel the job before load runs.
                delay(750L)
                val rows = load()
                ensureActive()
                if (mutable.value.context == context) mutable.value = RelatedResult(context = context, rows = rows)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (mutable.value.context == context) mutable.value = RelatedResult(context = context, error = "Les suggestions sont temporairement indisponibles.")
            }
        }
    }
}
