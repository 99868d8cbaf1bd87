/*
 * Packages a call to downloadVideo as a plain (Media) -> Unit value, so a screen can start a
 * download with only the chosen media. The player engine, view model, context,
 * notification-permission launcher, download queue and state holders are fixed when the object is
 * built.
 */
package com.teltalia.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teltalia.domain.Media
import com.teltalia.player.PlayerEngine
import com.teltalia.recording.DownloadQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class KbeRootDownloadVideoRef(
    private val engine: PlayerEngine,
    private val vm: AppViewModel,
    private val context: Context,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val downloads: DownloadQueue,
    private val uiState: State<UiState>,
    private val playJobState: MutableState<Job?>,
    private val scope: CoroutineScope,
    private val detailState: MutableState<Media?>,
    private val screenState: MutableState<String>,
) : (Media) -> Unit {
    override fun invoke(media: Media) {
        // The chosen media is passed as the last argument; every other argument comes from the
        // constructor.
        downloadVideo(engine, vm, context, notificationPermission, downloads, uiState, playJobState, scope, detailState, screenState, media)
    }
}
