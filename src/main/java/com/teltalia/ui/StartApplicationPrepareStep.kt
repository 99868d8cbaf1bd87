/*
 * Runs cloud preparation on the IO dispatcher, suspending the caller until it completes.
 */
package com.teltalia.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startApplicationPrepareStep(viewModel: AppViewModel) { withContext(Dispatchers.IO) { startApplicationPrepareCloud(viewModel) } }
