/*
 * Passes every settings emission from the store to a SettingsCollector, suspending while the flow
 * keeps emitting.
 */
package com.teltalia.ui

internal class SettingsObserver(private val model: AppViewModel) {
    suspend fun run() {
        model.store.flow.collect(SettingsCollector(model))
    }
}
