/*
 * Renders the main workspace area by choosing one screen composable from the string in screen and
 * wiring that screen's callbacks to the view model, player engine and download queue. The class is
 * built with all the shared state and helpers, then called as a composable through invoke. Until
 * UiState reports ready, it draws only placeholder boxes. Picking media either starts playback
 * through play or stores the item in detail. Screen changes go through navigate, which receives
 * the shared history, screen and fullscreen state.
 */
package com.teltalia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.player.PlayerEngine
import com.teltalia.recording.DownloadJob
import com.teltalia.recording.DownloadQueue
import com.teltalia.recording.VideoDownloadState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds references to the caller's state, and callbacks write into the MutableState fields so that
 * any composable reading them recomposes.
 */
internal class ScreenContent(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val engine: PlayerEngine,
    private val state: State<UiState>,
    private val onPlayerVisible: (Boolean) -> Unit,
    private val context: android.content.Context,
    private val screen: MutableState<String>,
    private val homeEditor: MutableState<Boolean>,
    private val download: VideoDownloadState,
    private val activeDownload: DownloadJob?,
    private val downloads: DownloadQueue,
    private val visibleJobs: List<DownloadJob>,
    private val playJob: MutableState<Job?>,
    private val fullscreen: MutableState<Boolean>,
    private val detail: MutableState<Media?>,
    private val navigationHistory: SnapshotStateList<String>,
    private val showRemote: MutableState<Boolean>,
    private val profiles: MutableState<Boolean>,
) {

@Composable
operator fun invoke() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Reading through the delegate subscribes this composable to UiState, so it recomposes
        // whenever the state changes.
        val s by state
        if (!s.ready) {
            // Placeholder rows while the state is loading
            Column(Modifier.fillMaxSize().padding(24.dp),verticalArrangement=Arrangement.spacedBy(16.dp)) { repeat(4) { Box(Modifier.fillMaxWidth().height(85.dp).background(Ink.surface)) } }
        }
        else {
            // The value is read once, so the when branch and the replay flag below both use the
            // same screen.
            val currentWorkspaceScreen = screen.value
        // The when has no else branch, so any string not listed here renders an empty area.
        when(currentWorkspaceScreen){
            "home"->{
                // Live items play at once and every other kind opens detail. The calendar slot
                // composes the followed calendar and then the release calendar. A release pick
                // first navigates to search and then calls vm.query with q and k.
                Home(s,onSelect={m->if(m.kind==MediaKind.LIVE)play(scope,playJob,vm,engine,onPlayerVisible,state,fullscreen,m) else detail.value=m},onPlay={m->play(scope,playJob,vm,engine,onPlayerVisible,state,fullscreen,m)},onFavorite=vm::favorite,onSources={navigate(context,engine,onPlayerVisible,vm,navigationHistory,scope,fullscreen,state,screen,"sources")},onRemoveContinue=vm::removeContinue,calendar={KbeRootFollowedCalendarContent(vm,state,detail)();ReleaseCalendarSection((context.applicationContext as com.teltalia.KbeApp).releaseCalendar,s.profile.child){q,k->navigate(context,engine,onPlayerVisible,vm,navigationHistory,scope,fullscreen,state,screen,"search");vm.query(q,k)}},onRetrySources=vm::retrySources,onWatchlist={navigate(context,engine,onPlayerVisible,vm,navigationHistory,scope,fullscreen,state,screen,"watchlist")},onCustomize={homeEditor.value=true})
            }
            "live"->{
                // Passing enabled as not fullscreen keeps the hardware remote from tuning while
                // the player is fullscreen. The trailing lambda builds KbeRootLiveContent and then
                // invokes it.
                LiveHardwareRemote(s,engine,onTune={play(scope,playJob,vm,engine,onPlayerVisible,state,fullscreen,it)},enabled=!fullscreen.value){KbeRootLiveContent(vm,engine,scope,state,onPlayerVisible,context,screen,fullscreen,playJob,navigationHistory,showRemote)()}
            }
            "movies"->{Library(s,MediaKind.MOVIE,{detail.value=it},vm::query,vm::moreCatalogue,vm::catalogueFilters,vm::catalogueFacets,{i,o->vm.cataloguePosition(s.catalogueToken,i,o)})}
            "series"->{Library(s,MediaKind.SERIES,{detail.value=it},vm::query,vm::moreCatalogue,vm::catalogueFilters,vm::catalogueFacets,{i,o->vm.cataloguePosition(s.catalogueToken,i,o)})}
            "replay","guide"->{Guide(s,vm,replayOnly=currentWorkspaceScreen=="replay",onPlay={m,start->play(scope,playJob,vm,engine,onPlayerVisible,state,fullscreen,m,fromStart=start)},onReplay={m,p->scope.launch(block=PlayReplay(vm,m,p,scope,playJob,engine,onPlayerVisible,state,fullscreen))})}
            "videos" -> {
                // The pause callback does nothing when activeDownload is null. The action callback
                // sends "pause-all" and "resume-all" to groupAction, mapping "pause-all" to
                // "pause" and "resume-all" to "resume". Any other action string goes to action for
                // that single job id.
                RecordingsScreen(s,engine.recorder,OpenRecordingAction(vm,engine,onPlayerVisible,state,scope,fullscreen),download,{activeDownload?.let{downloads.action(it.id,"pause",vm.workspace.files.id,s.profile.id)}},visibleJobs,{id,action->if(action!="pause-all"&&action!="resume-all")downloads.action(id,action,vm.workspace.files.id,s.profile.id) else downloads.groupAction(vm.workspace.files.id,s.profile.id,if(action=="pause-all")"pause" else "resume")})
            }
            "watchlist"->{
                // The watchlist reuses Library with no kind. It passes true as the last query
                // argument and copies the filters with watchlist set to true.
                Library(s,null,{detail.value=it},{q,k,c->vm.query(q,k,c,true)},vm::moreCatalogue,{vm.catalogueFilters(it.copy(watchlist=true))},vm::catalogueFacets,{i,o->vm.cataloguePosition(s.catalogueToken,i,o)})
            }
            "sources"->{
                // Child profiles get an empty area here instead of the sources editor.
                if(!s.profile.child){Sources(s,vm::saveSource,vm::sourceActive,vm::deleteSource,vm::epg)}
            }
            "settings"->{
                SettingsScreen(s,vm,{navigate(context,engine,onPlayerVisible,vm,navigationHistory,scope,fullscreen,state,screen,"sources")},{profiles.value=true})
            }
            "notifications"->{
                // The install is launched in scope, so it runs as a coroutine instead of blocking
                // composition.
                NotificationsScreen(s,vm::readNotifications,{detail.value=it},vm::readAppUpdate){scope.launch{installDownloadedUpdate(vm,context)}}
            }
            "search"->{
                // Search results behave like the home list: live items play directly and anything
                // else opens detail.
                Library(s,null,{if(it.kind==MediaKind.LIVE)play(scope,playJob,vm,engine,onPlayerVisible,state,fullscreen,it) else detail.value=it},vm::query,vm::moreCatalogue,vm::catalogueFilters,vm::catalogueFacets,{i,o->vm.cataloguePosition(s.catalogueToken,i,o)})
            }
            "devices"->{
                RemoteDevices(s)
            }
            }
        }
    }
}
}
