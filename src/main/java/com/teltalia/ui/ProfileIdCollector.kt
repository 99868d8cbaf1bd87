/*
 * Forwards only the profile id of each emitted UiState to the wrapped string collector.
 */
package com.teltalia.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ProfileIdCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<UiState> {
    override suspend fun emit(value: UiState) {
        collector.emit(value.profile.id)
    }
}
