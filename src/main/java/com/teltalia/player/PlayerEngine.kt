/*
 * Wraps one ExoPlayer for the app and publishes playback state through a StateFlow of EngineState.
 * The player is built so that its codec adapters and data sources report to a LiveRecorder. play()
 * either starts a LiveBuffer for timeshifted live channels or hands off to playDirect. Each new
 * source increments sourceGeneration, so callbacks and coroutines from an earlier source can see
 * they are stale and return. A once-per-second watchdog and onPlayerError send live failures to
 * recoverLive, which switches to another variant of the channel, while non-live IO errors get up
 * to two delayed retries. stop, stopAndWait and release tear down the buffer, the recorder source
 * and the connections.
 */
package com.teltalia.player

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.teltalia.KbeApp
import com.teltalia.data.DevicePerformance
import com.teltalia.data.Network
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.TsRecordingPolicy
import com.teltalia.domain.canAccess
import com.teltalia.recording.LiveRecorder
import com.teltalia.recording.ProtectedDataSource
import com.teltalia.recording.RecordingCodecFactory
import com.teltalia.recording.RecordingDataSource
import com.teltalia.timeshift.LiveBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import org.json.JSONObject

@OptIn(UnstableApi::class)
class PlayerEngine(private val context: Context) {
    /**
     * Falls back to DevicePerformance(false) when the application is not a KbeApp; the light flag
     * only chooses the load-control sizes below.
     */
    private val performance = (context.applicationContext as? KbeApp)?.performance?.current
        ?: DevicePerformance(false)
    val recorder = LiveRecorder(context)
    val selector = DefaultTrackSelector(context)
    private val bandwidth = DefaultBandwidthMeter.getSingletonInstance(context)
    /**
     * Not read or written anywhere in this class; it is only exposed to callers.
     */
    var qualityMediaId = ""
    /**
     * play resets this to true unless it is called with force, so a forced automatic recovery
     * keeps the current choice.
     */
    var qualityAutomatic = true
    /**
     * Every codec adapter factory the renderers ask for is wrapped in RecordingCodecFactory, so
     * the recorder sees the codecs the player creates.
     */
    val player = ExoPlayer.Builder(context, object : DefaultRenderersFactory(context) {
        override fun getCodecAdapterFactory(): MediaCodecAdapter.Factory =
            RecordingCodecFactory(super.getCodecAdapterFactory(), recorder)
    })
        .setTrackSelector(selector)
        .setBandwidthMeter(bandwidth)
        .setLoadControl(
            DefaultLoadControl.Builder().apply {
                // The arguments are min buffer, max buffer, buffer before playback and buffer
                // after rebuffer. Light devices keep 7 to 15 s ahead and cap the buffer at 8 MiB.
                if (performance.light) {
                    setBufferDurationsMs(7_000, 15_000, 1_000, 2_500)
                    setTargetBufferBytes(8 * 1024 * 1024)
                } else {
                    // Other devices keep 15 to 30 s ahead with the same 1 s and 2.5 s start
                    // thresholds.
                    setBufferDurationsMs(15_000, 30_000, 1_000, 2_500)
                }
            }.build()
        )
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true
        )
        .setHandleAudioBecomingNoisy(true)
        .build()
    /**
     * Cleared in release just before the player itself is released.
     */
    val surfaceOwner = PlaybackSurfaceOwner(player)
    private val _state = MutableStateFlow(EngineState())
    val state = _state.asStateFlow()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The last media, URL and headers passed to play; recoverLive, fallbackToDirect and direct()
     * replay from it.
     */
    private var lastInput: Triple<Media, String, Map<String, String>>? = null
    /**
     * Incremented by play, stop and release. Work that captured an older value must do nothing.
     */
    private var sourceGeneration = 0
    /**
     * Counts data sources that are still open; stopAndWait polls it until it reaches zero.
     */
    private val connections = PlaybackConnections()
    private var recovery: Job? = null
    /**
     * Set when a live recovery is requested. It is cleared by play and stop, and by the watchdog
     * once a live buffer receives again.
     */
    private var liveFailed = false
    private var liveBuffer: LiveBuffer? = null
    /**
     * A value of 0 disables timeshift, so live channels go straight to playDirect.
     */
    var liveBufferMinutes = 30

    /**
     * Attached as a transfer listener to HTTP sources. Its quietMs drives stall detection when
     * there is no live buffer.
     */
    private val receivedRate = ReceivedRate()
    /**
     * Incremented once per drop into buffering after the first ready state; play resets it.
     */
    private var interruptions = 0
    private var wasReady = false
    private var wasBuffering = false
    /**
     * Number of automatic retries used for the current non-live source, at most 2.
     */
    private var retries = 0
    private var recoveryAttempts = 0
    /**
     * Elapsed-realtime timestamp of the last switch attempt, used for the 10 s throttle in
     * recoverLive.
     */
    private var lastRecoveryAttempt = 0L
    // Ids of live variants already tried during automatic recovery.
    private val tried = mutableSetOf<String>()
    private var retry: Job? = null
    /**
     * Exposes the source generation so callers can tell whether playback was rebuilt.
     */
    val playbackEpoch: Long
        get() = sourceGeneration.toLong()

    /**
     * Without a live buffer, a stall means more than 2,000 ms with no bytes received. Recovery
     * also needs a previous ready state, a live item, playWhenReady and under 2,500 ms buffered.
     * For example, 2.3 s of silence with 1.8 s buffered triggers it.
     */
    init {
        // Checks live reception once per second and recovers when the stream stalls with little media left in the buffer.
        scope.launch { while (isActive) { delay(1_000); val stalled = liveBuffer?.receptionStalled ?: (receivedRate.quietMs() > 2_000); if (liveBuffer != null && !stalled) liveFailed = false; if (wasReady && _state.value.media?.kind == MediaKind.LIVE && player.playWhenReady && stalled && player.totalBufferedDuration < 2_500) recoverLive("Réception du direct perturbée.") } }
        player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                // In timeshift the item counts as seekable once the buffer reports a live edge
                // above zero.
                _state.update { it.copy(seekable = if (liveBuffer != null) durationMs > 0 else player.isCurrentMediaItemSeekable) }
                // Skipped while the track list is empty, so the recorder is not told "no audio"
                // before the tracks are known.
                if (player.currentTracks.groups.isNotEmpty()) recorder.expectEncodedAudio(player.currentTracks.groups.any { it.type == C.TRACK_TYPE_AUDIO && it.isSelected })
                // Any track format that carries DRM init data marks the recorder's source as
                // protected.
                if (player.currentTracks.groups.any { group -> (0 until group.length).any { group.getTrackFormat(it).drmInitData != null } }) recorder.protectSource()
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) = _state.update { it.copy(playing = isPlaying) }
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) wasReady = true
                // wasBuffering keeps one buffering episode from being counted twice when the state
                // is reported again.
                if (state == Player.STATE_BUFFERING && wasReady && !wasBuffering) interruptions++
                wasBuffering = state == Player.STATE_BUFFERING
                // In timeshift the player's own end is not shown as ended, because the buffer
                // keeps supplying media.
                _state.update { it.copy(buffering = state == Player.STATE_BUFFERING, ended = state == Player.STATE_ENDED && liveBuffer == null) }
                // Reaching ready cancels a pending retry and clears the "Reconnexion" message if a
                // retry happened.
                if (state == Player.STATE_READY) { retry?.cancel(); if (retries > 0) _state.update { it.copy(error = "") } }
                if (state == Player.STATE_ENDED && liveBuffer == null) { recorder.stop(); onEnded?.invoke() }
            }
            override fun onPlayerError(error: PlaybackException) {
                // In timeshift every error drops back to direct playback for the current
                // generation and skips the handling below.
                if (_state.value.timeshift) { val p = playbackProblem(error); fallbackToDirect(p.message, sourceGeneration); return }
                // Live errors start a recovery but still fall through, so the error is also shown.
                if (_state.value.media?.kind == MediaKind.LIVE) recoverLive(playbackProblem(error).message)
                val p = playbackProblem(error)
                _state.update { it.copy(buffering = false, error = p.message, errorAction = p.action, errorDestination = p.destination, errorKind = p.kind) }
                // Only IO error codes on non-live media are retried. The first retry waits 2,000
                // ms and the second waits 4,000 ms.
                if (_state.value.media?.kind != MediaKind.LIVE && retries < 2 && error.errorCode in PlaybackException.ERROR_CODE_IO_UNSPECIFIED..PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) {
                    retries++
                    retry = scope.launch { delay(2_000L * retries); _state.update { it.copy(error = "Reconnexion $retries/2…") }; player.prepare(); player.play() }
                }
            }
        })
    }
    // Position and duration follow the live buffer while timeshift is active.
    val positionMs get() = liveBuffer?.position ?: player.currentPosition.coerceAtLeast(0)
    /**
     * This is the live edge in timeshift, and never negative otherwise.
     */
    val durationMs get() = liveBuffer?.liveEdge ?: player.duration.coerceAtLeast(0)
    var onEnded: (() -> Unit)? = null
    /**
     * If live reception failed, the buffer is missing or stalled, and nothing is recording or
     * saving, the last input is restarted with fresh recovery bookkeeping. Otherwise encoded
     * capture stops and the buffer jumps to live.
     */
    fun direct() { if (liveFailed && (liveBuffer == null || liveBuffer!!.receptionStalled) && !recorder.state.value.active && !recorder.state.value.saving) { val (m,u,h) = lastInput ?: return; tried.clear(); recoveryAttempts=0; lastRecoveryAttempt=0; play(m,u,h,automatic=true,force=true); return }; if (recorder.state.value.active) recorder.stopEncodedCapture(); liveBuffer?.direct() }

    /**
     * The bitrate comes from the buffer's rate while timeshifting. delayMs is the distance behind
     * the live edge and is 0 for non-live media.
     */
    fun diagnostics(): JSONObject {
        val format = player.videoFormat
        return JSONObject()
            .put("version", "2.5.4")
            .put("width", player.videoSize.width)
            .put("height", player.videoSize.height)
            .put("codec", format?.sampleMimeType ?: "Indisponible")
            .put("bitrate", (liveBuffer?.receivedRate ?: receivedRate).bitrate())
            .put("bufferAheadMs", player.totalBufferedDuration.coerceAtLeast(0))
            .put("interruptions", interruptions)
            .put("delayMs", if (_state.value.media?.kind == MediaKind.LIVE) (durationMs - positionMs).coerceAtLeast(0) else 0L)
    }

    /**
     * Ignored for a stale generation or outside timeshift. The notice is set after playDirect
     * because playDirect replaces the whole state.
     */
    private fun fallbackToDirect(reason: String, generation: Int) {
        if (generation != sourceGeneration || !_state.value.timeshift) return
        val (m,u,h) = lastInput ?: return
        liveBuffer?.stop(); liveBuffer = null; playDirect(m,u,h,0)
        _state.update { it.copy(notice = "Tampon indisponible · lecture directe conservée.") }
    }

    // Looks up another variant of the live channel off the main thread and switches to it while the user is at the live edge.
    private fun recoverLive(reason: String) {
        val (target, requestUrl, requestHeaders) = lastInput ?: return; val start = target
        // Only one recovery coroutine runs at a time.
        if (start.kind != MediaKind.LIVE || (recovery?.isActive == true)) return
        // Set before the throttle check, so direct() can still restart even when this attempt is
        // throttled.
        liveFailed = true
        if (SystemClock.elapsedRealtime() - lastRecoveryAttempt < 10_000) return
        // The switch is deferred while recording or saving, while paused, or when more than 5 s
        // behind live. For example, a live edge of 60,000 and a position of 54,000 give 6,000, so
        // it is deferred.
        if (recorder.state.value.active || recorder.state.value.saving || !player.playWhenReady || durationMs - positionMs > 5_000) { _state.update { it.copy(notice = "Flux perturbé. L’enregistrement et le différé sont conservés ; le changement de qualité est différé.") }; return }
        val app = context.applicationContext as? KbeApp ?: return
        val generation = sourceGeneration
        val workspace = app.workspace
        tried += start.id
        // Gives up after two automatic switches, or once three distinct ids have been tried.
        if (recoveryAttempts >= 2 || tried.size >= 3) { _state.update { it.copy(notice = "$reason · Aucune autre qualité compatible disponible.") }; return }
        lastRecoveryAttempt = SystemClock.elapsedRealtime()
        recovery = scope.launch {
            val settings = workspace.settings.flow.first()
            val next = withContext(Dispatchers.IO) {
                // With no matching profile the result is null, and the current variant is
                // replayed.
                val p = workspace.database.profiles().firstOrNull { it.id == settings.profile } ?: return@withContext null
                workspace.database.liveAlternatives(start).firstOrNull {
                    it.id !in tried && canAccess(it, p, false, workspace.database.hidden(p.id)) && !it.adult
                }
            }
            // The result is dropped if the source or the workspace changed during the IO lookup.
            if (generation != sourceGeneration || workspace.files.id != app.workspace.files.id) return@launch
            val current = workspace.settings.flow.first()
            // The result is also dropped if the user switched profile meanwhile.
            if (current.profile != settings.profile) return@launch
            val selected = next ?: start
            // Switch only when nothing is being recorded and playback is still at the live edge.
            if (recorder.state.value.active || recorder.state.value.saving || durationMs - positionMs > 5_000 || !player.playWhenReady) { _state.update { it.copy(notice = "$reason · Le différé existant est conservé.") }; return@launch }
            // Recording the chosen id keeps the next recovery from choosing it again.
            recoveryAttempts++; tried += selected.id
            // automatic keeps the tried set, and force skips the same-media shortcut and keeps
            // qualityAutomatic.
            play(selected, next?.url ?: requestUrl, next?.headers ?: requestHeaders, automatic = true, force = true)
            // Set after play, because play replaces the whole state.
            _state.update { it.copy(notice = "Une autre qualité de cette chaîne a été sélectionnée.") }
        }
    }

    fun play(m: Media, url: String, headers: Map<String, String>, position: Long = 0, automatic: Boolean = false, force: Boolean = false) {
        if (!force) qualityAutomatic = true
        val app = context.applicationContext as? KbeApp
        // A source already used by an active recording is not opened a second time.
        if (app?.recordingSchedule?.activeSource == m.sourceId) return _state.update { it.copy(error = "Un enregistrement utilise déjà cet accès à la source. Choisissez une vidéo locale ou une autre source.") }
        // Local recordings are tracked by video id, and other media by source id.
        app?.playingLocalVideoId = m.id.takeIf { m.sourceId == "kbe-local-recording" }
        app?.playingSourceId = m.sourceId.takeIf { it != "kbe-local-recording" }
        // Downloads pause for any playback that is not a local recording.
        if (m.sourceId != "kbe-local-recording") (context.applicationContext as? KbeApp)?.videoDownloads?.pauseForPlayback()
        // Throws IllegalStateException when called off the player's application looper.
        check(Looper.myLooper() == player.applicationLooper) { "Player operations require the application looper" }
        // Replaying the loaded media just resumes it, unless forced, idle, or in timeshift with
        // the buffer disabled.
        if (!force && _state.value.media?.id==m.id && player.playbackState!=Player.STATE_IDLE && (!_state.value.timeshift || liveBufferMinutes>0)){player.play();return}
        // A user-started play resets the recovery bookkeeping; automatic plays keep it.
        if (!automatic) { tried.clear(); recoveryAttempts = 0; lastRecoveryAttempt = 0 }
        // Resets the per-source counters and the buffer, and bumps the generation captured by the
        // callbacks below.
        lastInput = Triple(m,url,headers); liveFailed=false; interruptions=0; wasReady=false; wasBuffering=false; receivedRate.reset(); liveBuffer?.stop(); liveBuffer=null; sourceGeneration++; val generation = sourceGeneration; retry?.cancel(); retries = 0
        // Timeshift needs a live item, buffer minutes above 0 and a URL that is not a bundled
        // android.resource.
        if (m.kind == MediaKind.LIVE && liveBufferMinutes > 0 && !url.startsWith("android.resource")) {
            player.stop(); player.clearMediaItems(); player.repeatMode = Player.REPEAT_MODE_OFF; recorder.newSource(true); _state.value = EngineState(media = m, buffering = true, timeshift = true)
            // The failure callback carries this play's generation, so a late failure from a
            // replaced buffer does nothing.
            liveBuffer = LiveBuffer(context, player, { _state.update { it.copy(seekable = durationMs > 0) } }, { fallbackToDirect(it, generation) }, liveBufferMinutes)
            // Falls back to "fr" when no preferred audio language is set.
            val language = player.trackSelectionParameters.preferredAudioLanguages.firstOrNull() ?: "fr"
            liveBuffer!!.start(url, headers, language)
        } else playDirect(m,url,headers,position)
    }

    private fun playDirect(media: Media, url: String, headers: Map<String, String>, resumeMs: Long) {
        // Only movies and episodes that are not local recordings are recorded. The returned value
        // tags this source's recording epoch.
        val recordStart = recorder.newSource(media.kind in setOf(MediaKind.MOVIE, MediaKind.EPISODE) && media.sourceId != "kbe-local-recording")
        player.stop()
        player.clearMediaItems(); _state.value = EngineState(media = media, buffering = true)
        // The request headers and the user agent are sent on every HTTP request of this source.
        val http = OkHttpDataSource.Factory(Network.playbackClient).setDefaultRequestProperties(headers).setUserAgent("TeltaLia/1.0")
        // Protected local videos are read through the recorder; everything else goes over HTTP with rate and bandwidth tracking.
        val source = if (url.startsWith("kbe-video://")) DataSource.Factory { ProtectedDataSource(recorder::readerFor) } else DataSource.Factory { DefaultDataSource.Factory(context, http).createDataSource().apply { addTransferListener(receivedRate); addTransferListener(bandwidth) } }
        // Eligible requests are also passed to the recorder for this source's recording epoch.
        val recordedSource = if (TsRecordingPolicy.requestEligible(media.kind, url)) DataSource.Factory { RecordingDataSource(source.createDataSource(), recorder, recordStart) } else source
        // Every created data source passes through connections, so stopAndWait can wait for it to
        // close.
        val factory = DefaultMediaSourceFactory { recordedSource.createDataSource().let(connections::wrap) }
        val item = MediaItem.Builder().setUri(Uri.parse(url)).setMediaId(media.id).setMediaMetadata(MediaMetadata.Builder().setTitle(media.title).build()).build()
        // A bundled live resource loops forever; everything else plays once.
        player.repeatMode = if (media.kind==MediaKind.LIVE && url.startsWith("android.resource")) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        // The resume position applies only to non-live media with a positive value.
        player.setMediaSource(factory.createMediaSource(item)); if (media.kind != MediaKind.LIVE && resumeMs > 0) player.seekTo(resumeMs); player.prepare(); player.play()
    }
    /**
     * Without a buffer the target is clamped to 0..duration, or left unbounded when the duration
     * is unknown. For example, 10,000 ms plus -15,000 gives 0.
     */
    fun seekBy(deltaMs: Long) { liveBuffer?.let { recorder.stopEncodedCapture(); it.seek(it.position+deltaMs); return }; if (!player.isCurrentMediaItemSeekable) return; val end = player.duration.takeIf{it>0}?:Long.MAX_VALUE; player.seekTo((player.currentPosition+deltaMs).coerceIn(0,end)) }
    /**
     * Same clamping as seekBy, applied to an absolute target.
     */
    fun seekTo(positionMs: Long) { liveBuffer?.let { recorder.stopEncodedCapture(); it.seek(positionMs); return }; if (!player.isCurrentMediaItemSeekable) return; val end = player.duration.takeIf{it>0}?:Long.MAX_VALUE; player.seekTo(positionMs.coerceIn(0,end)) }
    /**
     * Resets the retry counter so a manual retry allows two more automatic ones.
     */
    fun retry() { retries = 0; _state.update { it.copy(error = "") }; player.prepare(); player.play() }
    fun stop() {
        (context.applicationContext as? KbeApp)?.playingSourceId = null
        (context.applicationContext as? KbeApp)?.playingLocalVideoId = null
        // Bumping the generation makes pending recoveries, retries and buffer callbacks do
        // nothing.
        sourceGeneration++; recovery?.cancel(); lastInput = null; liveFailed = false; liveBuffer?.stop(); liveBuffer=null; recorder.newSource(); retry?.cancel(); player.stop(); player.clearMediaItems(); _state.value = EngineState()
    }

    /** Stops playback, waits until the playback thread has handled the stop and until all open connections are closed. */
    suspend fun stopAndWait() {
        // stop and send must run on the main thread, where the player is used.
        val barrier = withContext(Dispatchers.Main.immediate) {
            stop()
            // An empty message is queued behind the stop, and its delivery shows that the playback
            // thread has handled the stop.
            player.createMessage { _, _ -> }.send()
        }
        withContext(Dispatchers.IO) {
            // Blocks on IO for up to 4 s. A timeout makes check throw IllegalStateException.
            check(try { barrier.blockUntilDelivered(4_000) } catch (_: java.util.concurrent.TimeoutException) { false }) { "L’arrêt de lecture n’est pas confirmé." }
        }
        // The message barrier does not guarantee that data sources are closed; wait for open connections to drain.
        withTimeout(5_000) { while (connections.count > 0) delay(20) }
    }
    fun pause() { player.pause() }
    /**
     * Cancelling the scope stops the watchdog, and the surface is cleared before the player is
     * released; the engine cannot be reused afterwards.
     */
    fun release() { (context.applicationContext as? KbeApp)?.playingSourceId = null; (context.applicationContext as? KbeApp)?.playingLocalVideoId = null; sourceGeneration++; recovery?.cancel(); lastInput = null; liveFailed = false; liveBuffer?.stop(); liveBuffer = null; recorder.release(); scope.cancel(); surfaceOwner.clear(); player.release() }
}
