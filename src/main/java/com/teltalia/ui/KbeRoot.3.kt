package com.teltalia.ui

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teltalia.BuildConfig
import com.teltalia.KbeApp
import com.teltalia.PhoneRemoteActivity
import com.teltalia.data.Repository
import com.teltalia.domain.CatalogueFilters
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.RemoteChannels
import com.teltalia.player.PlayerEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun play(scope: CoroutineScope, playJob: MutableState<Job?>, vm: AppViewModel, engine: PlayerEngine, onPlayerVisible: (Boolean) -> Unit, state: State<UiState>, fullscreen: MutableState<Boolean>, m: Media, fromStart: Boolean = false, finishCurrent: Boolean = false) { playJob.value?.cancel()
    // Any earlier play job is cancelled first, and the current item's progress is saved before the
    // new one starts. A rethrown cancellation from a newer play therefore shows no error. A
    // watched item, or fromStart, resumes at 0.
    playJob.value = scope.launch(Dispatchers.Main.immediate) { try { val (u, h) = vm.playback(m); saveProgress(engine, scope, vm, finishCurrent)?.join(); val resume = if (!fromStart) state.value.states[m.id]?.let { if (it.watched) 0L else it.positionMs } ?: 0L else 0L
            engine.setLiveBufferMinutes(state.value.settings.liveBufferMinutes)
            engine.play(m, u, h, resume); fullscreen.value = true; onPlayerVisible(true)
        } catch (error: CancellationException) { throw error } catch (error: Exception) { if (BuildConfig.DEBUG) Log.e("KbePlaybackSetup", "${error::class.java.name} at ${error.stackTrace.take(3).joinToString()}"); vm.message(Repository.safeError(error)) } } }

private fun closePlayer(engine: PlayerEngine, onPlayerVisible: (Boolean) -> Unit, scope: CoroutineScope, vm: AppViewModel, fullscreen: MutableState<Boolean>) {
    val checkpoint = saveProgress(engine, scope, vm)
    engine.stop()
    fullscreen.value = false; onPlayerVisible(false)
    // Reload waits for the checkpoint so the refreshed state includes the position saved just
    // before stop.
    scope.launch(Dispatchers.Main.immediate) { checkpoint?.join(); vm.reload() }
}

/**
 * History keeps at most 30 routes, dropping the oldest, and going home clears it. Leaving live
 * outside fullscreen stops playback. Without television features, "devices" saves, stops and opens
 * the phone remote instead. Child profiles cannot open sources.
 */
private fun navigate(context: Context, engine: PlayerEngine, onPlayerVisible: (Boolean) -> Unit, vm: AppViewModel, navigationHistory: SnapshotStateList<String>, scope: CoroutineScope, fullscreen: MutableState<Boolean>, state: State<UiState>, screen: MutableState<String>, to: String, rememberRoute: Boolean = true) { if (to == "devices" && !(context.applicationContext as KbeApp).hasTelevisionFeatures) { saveProgress(engine, scope, vm); engine.stop(); fullscreen.value=false; onPlayerVisible(false); context.startActivity(Intent(context, PhoneRemoteActivity::class.java)); return }; if (state.value.profile.child && to=="sources") { vm.message("La gestion des sources est réservée aux profils adultes."); return }; if (screen.value=="live"&&to!="live"&&!fullscreen.value) engine.stop(); if(to=="live"&&screen.value!="guide"&&screen.value!="replay")vm.selectLive("builtin:french-channels"); if (to != screen.value && rememberRoute) { if (to == "home") navigationHistory.clear() else { navigationHistory += screen.value; if (navigationHistory.size > 30) navigationHistory.removeAt(0) } }; screen.value = to
    val type = when(to){"movies"->MediaKind.MOVIE;"series"->MediaKind.SERIES;"live","guide","replay"->MediaKind.LIVE;else->null}; vm.query("", type, catalogue = to in listOf("movies", "series", "search", "watchlist")); if (to == "watchlist" || state.value.catalogueFilters.watchlist) vm.catalogueFilters(CatalogueFilters(watchlist = to == "watchlist")) }

/**
 * Zapping steps through the live queue, or all live channels when the queue is empty. A null step
 * plays nothing.
 */
private fun zap(engine: PlayerEngine, state: State<UiState>, scope: CoroutineScope, playJob: MutableState<Job?>, vm: AppViewModel, onPlayerVisible: (Boolean) -> Unit, fullscreen: MutableState<Boolean>, delta: Int) { val queue = state.value.liveQueue.ifEmpty { state.value.liveChannels }; RemoteChannels.step(queue, engine.state.value.media?.id, delta)?.let { play(scope, playJob, vm, engine, onPlayerVisible, state, fullscreen, it) } }
