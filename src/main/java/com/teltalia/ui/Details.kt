/*
 * Shows a media details screen: the passed media renders at once, then a LaunchedEffect loads the
 * full detail and, for series, the episode list. Loaded values live in remember state keyed by the
 * media id, so opening another item resets them. loading is cleared in finally, failures become a
 * message through Repository.safeError, and cancellation is rethrown. Series progress from
 * episodes and s.states picks the episode to play. Everything goes to DetailsContent inside
 * TvFocusLayer, with a separate dialog for the full description.
 */
package com.teltalia.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teltalia.data.Repository
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.seriesProgress
import com.teltalia.recording.VideoDownloadState

import java.util.concurrent.CancellationException

/**
 * The focus requesters and the directional-navigation flag are remembered per initial.id, so they
 * are recreated when a different media is opened.
 */
@Composable
fun Details(initial: Media,s: UiState,vm: AppViewModel,onClose:()->Unit,onPlay:(Media,Boolean)->Unit,onTrailer:(Media)->Unit,onActor:(String)->Unit,onDownload:((Media)->Unit)?=null,onTransfer:((Media)->Unit)?=null,download: VideoDownloadState=VideoDownloadState(),onDownloadSeason:((Media,List<Media>,Boolean)->Unit)?=null){val tvDevice=isTv();val detailListState=rememberLazyListState();var usedDirectionalNavigationInDetails by remember(initial.id){mutableStateOf(false)};val playFocusRequester=remember(initial.id){FocusRequester()};val infoFocusRequester=remember(initial.id){FocusRequester()}
    // media is keyed on the whole initial value rather than its id, so a changed Media with the
    // same id also resets it. season starts at 1; after loading it becomes the next episode's
    // season, else the last episode's, else 1.
    BackHandler(onBack=onClose);var synopsis by remember(initial.id){mutableStateOf(false)};var media by remember(initial){mutableStateOf(initial)};var episodes by remember(initial.id){mutableStateOf<List<Media>>(emptyList())};var loading by remember(initial.id){mutableStateOf(true)};var error by remember(initial.id){mutableStateOf("")};var season by remember(initial.id){mutableIntStateOf(1)}
// Rendre les détails tout de suite. Les données lourdes arrivent ensuite, sans bloquer l'interaction D-pad.
    LaunchedEffect(initial.id){try{media=vm.detail(initial);if(media.kind==MediaKind.SERIES){episodes=vm.episodes(media);season=(episodes.let{list-> seriesProgress(list,s.states,media.episodeIndexCompleteAt>0L)}.next?.season ?: episodes.lastOrNull()?.season ?: 1)} } catch(error: CancellationException){
// Ne jamais avaler l'annulation de la coroutine.
throw error } catch(exception: Exception){ error = Repository.safeError(exception) } finally{ loading = false } }
    // For a series, first is the next episode or, when there is none, the first episode, and stays
    // null while episodes is empty. For other kinds it is the media itself.
    val progress=seriesProgress(episodes,s.states,media.episodeIndexCompleteAt>0L);val first=if(media.kind==MediaKind.SERIES) progress.next ?: episodes.firstOrNull() else media
    // Arguments are positional, so their order must match DetailsContent's parameters. The lambdas
    // write back the navigation flag, open the synopsis and set the season.
    TvFocusLayer(onClose){DetailsContent(initial,tvDevice,first,usedDirectionalNavigationInDetails,{usedDirectionalNavigationInDetails=it},infoFocusRequester,detailListState,playFocusRequester,s,onClose,media,progress,onPlay,vm,onTransfer,onTrailer,{synopsis=true},onDownload,download,onActor, episodes, onDownloadSeason, loading, error, season,{season=it})}
// Synopsis overlay: the full media description, scrollable.
    if(synopsis){AlertDialog(onDismissRequest={synopsis=false},confirmButton={Action("Fermer",{synopsis=false})},title={Text(media.title)},text={Text(media.description,modifier=Modifier.heightIn(max=300.dp).verticalScroll(rememberScrollState()))})}}
/**
 * The in-progress label appears only when the busy download belongs to this media.
 */
@Composable
internal fun DownloadVideoAction(media:Media,download:VideoDownloadState,onDownload:(Media)->Unit){val label=if(download.busy&&download.mediaId==media.id) "Téléchargement en cours…" else "Télécharger"
    // The button is disabled while any download is busy, even one for another media.
    Action(label,{onDownload(media)},Modifier.testTag("video-download-${media.id}"),enabled=!download.busy)
    // The status message shows only when it is non-empty and belongs to this media.
    if(download.mediaId==media.id&&download.message.isNotEmpty()) Text(download.message,color=Ink.muted,fontSize=12.sp)}
