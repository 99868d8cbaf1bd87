/*
 * Prepares the workspace cloud with a callback that runs ProfileRefresh for this view model.
 */
package com.teltalia.ui

suspend fun startApplicationPrepareCloud(viewModel: AppViewModel) {
    viewModel.workspace.prepareCloud { ProfileRefresh(viewModel).run() }
}
