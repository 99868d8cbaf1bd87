/*
 * Downloads an app update in a new coroutine and opens the returned file; a null file is skipped,
 * and other failures are shown through vm.message.
 */
package com.teltalia.ui

import android.content.Context

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.downloadUpdateEffect(vm: AppViewModel, context: Context) {
    launch {
        try {
            vm.downloadAppUpdate()?.let { file -> openDownloadedUpdate(context, file) }
        } catch (error: CancellationException) {
            // Rethrown so cancellation is not shown as an error.
            throw error
        } catch (error: Exception) {
            vm.message(error.message ?: "L’installateur de mises à jour n’est pas disponible sur cet appareil.")
        }
    }
}
