/*
 * Waits 1500 ms, then schedules repository metadata work on the IO dispatcher.
 */
package com.teltalia.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun startApplicationDelayStep(viewModel: AppViewModel) {
    delay(1500); withContext(Dispatchers.IO) { startApplicationScheduleMetadata(viewModel) }
}
