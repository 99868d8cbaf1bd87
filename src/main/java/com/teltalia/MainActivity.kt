/*
 * Hosts the Compose UI and turns remote-control commands from the app's remote receiver into
 * actions on the TV screen. onCreate reads search and reminder intents, then installs a handler
 * that runs each command on the UI thread and waits at most two seconds for a reply map.
 * remoteCommand maps an action to injected D-pad keys, text commits, search triggers, player
 * changes or callbacks that the UI assigns, then returns a status snapshot. The player engine
 * reaches the activity through KbeRoot's callback, and picture-in-picture state flows back into
 * composition through pip. onDestroy detaches the handler and clears the callbacks.
 */
package com.teltalia

import android.app.PictureInPictureParams
import android.app.SearchManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.KeyEvent

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.teltalia.player.PlayerEngine
import com.teltalia.remote.commitRemoteText
import com.teltalia.remote.parseLiveSeek
import com.teltalia.ui.AppViewModel
import com.teltalia.ui.KbeRoot
import com.teltalia.ui.RemoteInputRouter
import com.teltalia.ui.LocalRemoteInputRouter
import com.teltalia.ui.LocalRemoteSearchEditing
import com.teltalia.ui.LocalRemoteSearchEpoch

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {
    private var pip by mutableStateOf(false)
    private val remoteInputs = RemoteInputRouter()
    /**
     * Kept so that onDestroy can detach the same lambda instance it attached.
     */
    private var installedRemoteHandler: ((String, String?, String) -> Map<String, Any?>)? = null
    /**
     * Stays null until KbeRoot hands over an engine, so every remote command has to cope with its
     * absence.
     */
    private var engine: PlayerEngine? = null
    /** Rappel à ouvrir, lu depuis l'intent `com.teltalia.OPEN_REMINDER` (propriétaire, profil, entité). */
    var reminderOpen by mutableStateOf<ReminderOpen?>(null)
    /** Dernière requête de recherche reçue (intent `ACTION_SEARCH`). */
    var pendingSearch by mutableStateOf<String?>(null)
    /** Incrémenté à chaque recherche pilotée depuis la télécommande. */
    private var remoteSearchEpoch by mutableIntStateOf(0)
    /** Vrai quand la télécommande ouvre la recherche en mode saisie. */
    private var remoteSearchEditing by mutableStateOf(false)
    /** Volume mémorisé pour « muet », rétabli à la sortie du mode muet. */
    private var previousVolume = 1f

    /**
     * A search key opens in-app search with an empty query instead of the system dialog; returning
     * true marks the request as handled.
     */
    override fun onSearchRequested(): Boolean {
        pendingSearch = ""
        return true
    }


    /**
     * Also handles ACTION_SEARCH: the query is trimmed and capped at 256 characters, so " news "
     * becomes "news". Missing reminder extras become empty strings.
     */
    private fun readReminder(intent: Intent?) {
        if (intent?.action == Intent.ACTION_SEARCH) {
            pendingSearch = (intent.getStringExtra(SearchManager.QUERY) ?: "").trim().take(256)
        }
        if (intent?.action != "com.teltalia.OPEN_REMINDER") return
        reminderOpen = ReminderOpen(
            owner = intent.getStringExtra("reminder_owner").orEmpty(),
            profile = intent.getStringExtra("reminder_profile").orEmpty(),
            entity = intent.getStringExtra("reminder_entity").orEmpty(),
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see the newest one.
        setIntent(intent)
        readReminder(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readReminder(intent)
        val app = application as KbeApp
        // The receiver is restored only on devices that report television features.
        if (app.hasTelevisionFeatures) app.remoteReceiver.restore()
        val remoteHandler: (String, String?, String) -> Map<String, Any?> = { action, value, owner ->
            // Exécutée sur le thread UI, avec une attente limitée à 2 secondes.
            val future = FutureTask {
                // These checks run when the task executes on the UI thread. A command for an
                // account other than the current workspace is refused.
                if (isFinishing || isDestroyed || app.workspace.files.id != owner) {
                    mapOf("error" to "La TV n’est pas disponible pour ce compte.")
                } else if(!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    mapOf("error" to "Ouvrez la collection dans KBE Stream sur la TV. Elle se reconnectera automatiquement.")
                } else try { remoteCommand(action, value) } catch(_:Exception) { mapOf("error" to "Cette commande n’est pas disponible.") }
            }
            runOnUiThread(future)
            try { future.get(2, TimeUnit.SECONDS)!! } catch(_:Exception) {
                // On a timeout or failure the task is cancelled without interrupting it, so a task
                // that has not started yet never runs.
                future.cancel(false)
                mapOf("error" to "La TV ne répond pas.")
            }
        }
        installedRemoteHandler = remoteHandler
        app.remoteReceiver.attachHandler(remoteHandler)
        // Dark system bars: a transparent status bar and a black navigation bar.
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.BLACK))
        setContent {
            val vm: AppViewModel = viewModel()
            CompositionLocalProvider(
                LocalRemoteInputRouter provides remoteInputs,
                LocalRemoteSearchEpoch provides remoteSearchEpoch,
                LocalRemoteSearchEditing provides remoteSearchEditing,
            ) {
                // The trailing lambda captures the engine that KbeRoot creates, and updatePip
                // reports when the player is visible.
                KbeRoot(vm, pip, ::updatePip) { engine = it }
            }
        }
    }
    override fun onDestroy() {
        // Detached before the callbacks are cleared, so the receiver stops calling into this
        // activity.
        installedRemoteHandler?.let { (application as KbeApp).remoteReceiver.detachHandler(it) }
        installedRemoteHandler = null
        // The UI sets these callbacks. Clearing them makes any later command fall back to its
        // error reply or do nothing.
        onPlaybackAction = null
        remoteSearch = null
        remoteChannel = null
        remoteTransfer = null
        remoteControls = null
        remoteReady = false
        remoteInputs.clear()
        super.onDestroy()
    }

    var remoteReady = false
    var onPlaybackAction: ((String) -> Unit)? = null
    var remoteSearch: ((String) -> Unit)? = null
    var remoteChannel: ((String, String?) -> Unit)? = null
    /**
     * A null result yields the "open the app" error.
     */
    var remoteTransfer: ((String, String?) -> Map<String, Any?>?)? = null
    /**
     * Its result is merged into every status reply. Because plus lets the right side win, its keys
     * override the built-in ones.
     */
    var remoteControls: ((String, String?) -> Map<String, Any?>)? = null

    private fun remoteCommand(action: String, value: String?): Map<String, Any?> {
        // Transfer actions return their own reply and skip the status snapshot.
        if (action.startsWith("transfer.")) return remoteTransfer?.invoke(action, value)
            ?: mapOf("error" to "Ouvrez KBE Stream sur la TV.")
        if (action == "goLive" || action == "liveSeek") {
            val active = engine ?: return mapOf("error" to "Aucune chaîne en lecture.")
            val command = parseLiveSeek(action, value)
                ?: return mapOf("error" to "Position du tampon invalide.")
            // Rejects a command computed for an earlier stream or buffer. For example, a client
            // that read epoch 5 after the channel moved to epoch 6 gets an error.
            if (command.epoch != active.playbackEpoch || !active.state.value.timeshift) {
                return mapOf("error" to "La chaîne ou son tampon a changé. Réessayez.")
            }
            // For liveSeek with a duration of 600000 and behindMs of 30000, the target is 570000;
            // a behindMs of 900000 clamps to 0.
            if (action == "goLive") active.direct()
            else active.seekTo((active.durationMs - command.behindMs).coerceAtLeast(0))
        }
        // goLive and liveSeek fall through to here and end with the status snapshot.
        val player = engine?.player
        // Touche injectée au niveau de la Window (appui puis relâchement).
        fun key(code: Int) {
            // superDispatchKeyEvent sends the key to the view hierarchy and skips this activity's
            // own dispatchKeyEvent.
            window.superDispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            window.superDispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        // Actions with no entry give null and inject no key.
        val nativeKey = mapOf("up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "submit" to KeyEvent.KEYCODE_ENTER,
            "backspace" to KeyEvent.KEYCODE_DEL)[action]
        // La touche n'est injectée que si le routeur de saisie ne l'a pas traitée.
        if (nativeKey != null && remoteInputs.key(nativeKey) == null) key(nativeKey)
        // Un texte saisi dans le champ de recherche lance la recherche ; sinon il va au champ focalisé.
        val searchingField = action == "textInput" && remoteInputs.searchField()
        // Leaving editing mode and bumping the epoch lets composables that read
        // LocalRemoteSearchEpoch see a new search; the query is capped at 200 characters.
        if (searchingField) {
            remoteSearchEditing = false
            remoteSearchEpoch += 1
            remoteInputs.hideKeyboard()
            remoteSearch?.invoke(value.orEmpty().take(200))
        } else if (action == "textInput" && !commitRemoteText(this, value.orEmpty(), remoteInputs.getFocusedView())) {
            return mapOf("error" to "Sélectionnez un champ de texte sur la TV, ou utilisez Rechercher.")
        }
        // After a commit to a non-search field, the router submits the text.
        if (action == "textInput" && !searchingField) remoteInputs.submitText()
        when (action) {
            "search", "openSearch" -> {
                // openSearch opens the search in typing mode with an empty query; search runs the
                // query it was given.
                remoteSearchEditing = action == "openSearch"
                remoteSearchEpoch += 1
                remoteInputs.hideKeyboard()
                remoteSearch?.invoke(if (remoteSearchEditing) "" else value.orEmpty().take(200))
            }
            "back" -> if (!remoteInputs.back()) onBackPressedDispatcher.onBackPressed()
            "playPause" -> if (player?.isPlaying == true) player.pause() else player?.play()
            "volumeUp" -> player?.let { it.volume = (it.volume + 0.05f).coerceAtMost(1f) }
            "volumeDown" -> player?.let { it.volume = (it.volume - 0.05f).coerceAtLeast(0f) }
            "mute" -> player?.let {
                // Mute toggles. Unmuting restores the last volume saved by mute, which starts at
                // 1f, even if volumeDown later reached zero.
                if (it.volume > 0f) { previousVolume = it.volume; it.volume = 0f }
                else it.volume = previousVolume
            }
            "number", "channelPrevious", "channelNext" -> remoteChannel?.invoke(action, value)
            "seekBack" -> engine?.seekBy(-10_000)
            "seekForward" -> engine?.seekBy(10_000)
        }
        // Actions that no branch above handles still reach remoteControls.
        val extra = remoteControls?.invoke(action, value) ?: emptyMap()
        // Volume is reported as an integer percentage, so 0.5f becomes 50. Defaults apply when no
        // engine is present.
        return mapOf("ready" to remoteReady,
            "title" to (engine?.state?.value?.media?.title ?: ""),
            "playing" to (player?.isPlaying == true),
            "volume" to ((player?.volume ?: 1f) * 100).toInt(),
            "timeshift" to (engine?.state?.value?.timeshift == true),
            "positionMs" to (engine?.positionMs ?: 0L),
            "durationMs" to (engine?.durationMs ?: 0L),
            "playbackEpoch" to (engine?.playbackEpoch ?: 0L)).plus(extra)
    }

    /**
     * Read by onUserLeaveHint, which decides whether to enter the mini-player.
     */
    private var playerVisible = false
    /** Mémorise la visibilité du lecteur ; sur Android 12+, active l'entrée automatique en PiP tant qu'il est visible. */
    private fun updatePip(visible: Boolean) {
        playerVisible = visible
        // On Android 12+ the parameters are refreshed on each visibility change. The source hint
        // is the window's visible rectangle, and auto-enter follows visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            val hint = Rect(); window.decorView.getGlobalVisibleRect(hint)
            setPictureInPictureParams(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).setSourceRectHint(hint).setAutoEnterEnabled(visible).build())
        }
    }
    /** Android 8-11 : quitter l'app pendant la lecture ouvre un mini-lecteur, hors TV ;
        Android 12+ passe par l'entrée automatique. */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Detects a television UI mode by masking the mode type.
        val tv = resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_TYPE_MASK == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
        // Covers API 26 through 30 only, and needs a phone-style UI, a visible and playing player,
        // and PiP support.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O until Build.VERSION_CODES.S && !tv && playerVisible &&
            engine?.player?.isPlaying == true && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
            enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
    }
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        // Updating pip recomposes KbeRoot so the UI can adapt to the mini-player.
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig); pip = isInPictureInPictureMode
    }
}
