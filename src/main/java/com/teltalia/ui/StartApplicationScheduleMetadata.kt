/*
 * Delegates to the repository's scheduleMetadata, suspending until that call returns.
 */
package com.teltalia.ui

suspend fun startApplicationScheduleMetadata(viewModel: AppViewModel) { viewModel.repo.scheduleMetadata() }
