/*
 * Maps a UiState flow to a flow of profile ids by collecting the source through
 * ProfileIdCollector.
 */
package com.teltalia.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileIdFlow(private val source: Flow<UiState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(ProfileIdCollector<UiState>(collector))
    }
}
