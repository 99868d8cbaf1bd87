/*
 * Copies each emitted map of import states into the model's UI state, replacing the whole
 * sourceImports value each time.
 */
package com.teltalia.ui

import com.teltalia.data.SourceImportState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class ImportStatesCollector(private val model: AppViewModel) : FlowCollector<Map<String, SourceImportState>> {
    override suspend fun emit(value: Map<String, SourceImportState>) {
        model._state.update { it.copy(sourceImports = value) }
    }
}
