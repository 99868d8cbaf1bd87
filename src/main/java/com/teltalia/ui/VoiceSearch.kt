/*
 * Offers a voice search button that asks for the record-audio permission when needed, then opens a
 * dialog that runs Android's SpeechRecognizer and passes the first recognized phrase to the
 * caller. VoiceSearchControl holds the open and denied flags and the permission launcher.
 * VoiceSearchDialog owns one recognition session per value of its capture counter, so "Réessayer"
 * disposes the old recognizer and builds a new one. A 20 s watchdog, the recognizer callbacks, a
 * lifecycle observer and disposal all end a session through one release function guarded by an
 * active flag.
 */
package com.teltalia.ui

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/** Speech recognition service to use instead of the device default; null uses the default. */
val LocalSpeechService: ProvidableCompositionLocal<ComponentName?> = staticCompositionLocalOf { null }

val LocalRemoteSearchEditing: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Read by the dialog when it opens; any later change of the provided value closes an open dialog.
 */
val LocalRemoteSearchEpoch: ProvidableCompositionLocal<Int> = staticCompositionLocalOf { 0 }

@Composable
fun VoiceSearchAction(language: String, onResult: (String) -> Unit) {
    VoiceSearchControl(language, onResult) { onClick -> Action("Micro", onClick) }
}

@Composable
internal fun VoiceSearchControl(
    language: String,
    onResult: (String) -> Unit,
    button: @Composable (() -> Unit) -> Unit,
) {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    var denied by remember { mutableStateOf(false) }
    // The result both records a refusal and opens the dialog, so a refusal still shows the dialog,
    // which then explains how to allow the microphone instead of starting capture.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        denied = !granted
        open = true
    }
    // Remembered per context and launcher so the button gets a stable lambda; when permission is
    // already granted it clears denied, so a grant made in settings after an earlier refusal lets
    // capture start.
    val onClick = remember(context, permission) {
        {
            if (
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                denied = false
                open = true
            } else {
                permission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
    button(onClick)
    if (open) {
        VoiceSearchDialog(language, denied, close = { open = false }, onResult = onResult)
    }
}

/**
 * Runs the speech recognizer and passes its first result to [onResult].
 */
@Composable
private fun VoiceSearchDialog(
    language: String,
    denied: Boolean,
    close: () -> Unit,
    onResult: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val speechService = LocalSpeechService.current
    val onResultState = rememberUpdatedState(onResult)
    val closeState = rememberUpdatedState(close)
    var message by remember { mutableStateOf("Démarrage du micro…") }
    var listening by remember { mutableStateOf(false) }
    // Incrementing this restarts both the watchdog and the recognizer effect, which disposes the
    // previous recognizer before creating a new one.
    var capture by remember { mutableIntStateOf(0) }
    // Holds the current session's release so the watchdog, which runs outside the
    // DisposableEffect, can stop the recognizer; each run of that effect replaces it.
    var releaseCapture by remember { mutableStateOf<() -> Unit>({}) }
    val openedSearchEpoch = LocalRemoteSearchEpoch.current
    // remember keeps the epoch seen at first composition while openedSearchEpoch follows the
    // local; e.g. opened at 3, a later value of 4 differs and closes the dialog.
    val openedEpoch = remember { openedSearchEpoch }
    LaunchedEffect(openedSearchEpoch) {
        if (openedSearchEpoch != openedEpoch) closeState.value()
    }
    // Stop exactly 20 s after entering "listening"; changing it cancels the watchdog.
    LaunchedEffect(capture, listening) {
        if (!listening) return@LaunchedEffect
        delay(20_000)
        // If a result or error arrives first, listening turns false and this effect is cancelled
        // before it gets here.
        releaseCapture()
        listening = false
        message = "Aucune réponse du micro. Réessayez ou utilisez le clavier."
    }

    // Runs again on each retry; because release checks active, the old session's late callbacks
    // and later release calls do nothing.
    DisposableEffect(context, lifecycle, language, capture) {
        // Every callback checks `active`, so a late callback cannot report after the capture
        // was released.
        var active = true
        var recognizer: SpeechRecognizer? = null
        fun release() {
            // Makes release idempotent: onError, the watchdog, ON_STOP and onDispose can all reach
            // it for the same session, and only the first call cancels and destroys the
            // recognizer.
            if (!active) return
            active = false
            recognizer?.cancel()
            recognizer?.destroy()
            recognizer = null
        }
        releaseCapture = ::release

        when {
            denied -> message = "Autorisez le microphone dans les paramètres Android, ou utilisez le clavier."
            // Without a speech service and without local recognition, only a note is shown.
            speechService == null && !SpeechRecognizer.isRecognitionAvailable(context) ->
                message = "La reconnaissance vocale n’est pas disponible sur cet appareil. " +
                    "Utilisez le micro de la télécommande sur votre téléphone, ou le clavier."
            else -> try {
                // A provided service ComponentName selects that recognizer, otherwise the device
                // default is used; the availability check above applies only when no service is
                // provided.
                recognizer = speechService?.let { SpeechRecognizer.createSpeechRecognizer(context, it) }
                ?: SpeechRecognizer.createSpeechRecognizer(context)
                recognizer?.setRecognitionListener(
                    object : RecognitionListener {
                        override fun onReadyForSpeech(params: Bundle?) { if (active) message = "Parlez maintenant…" }
                        override fun onBeginningOfSpeech() { if (active) message = "Je vous écoute…" }
                        override fun onRmsChanged(rmsdB: Float) = Unit
                        override fun onBufferReceived(buffer: ByteArray?) = Unit
                        override fun onEndOfSpeech() { if (active) message = "Recherche de votre titre…" }
                        override fun onEvent(eventType: Int, params: Bundle?) = Unit
                        override fun onPartialResults(partialResults: Bundle?) = Unit
                        override fun onError(error: Int) {
                            if (!active) return
                            // Setting listening to false brings back the retry button and cancels
                            // the watchdog.
                            listening = false
                            release()
                            message = when (error) {
                                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                                    "Aucun titre reconnu. Réessayez ou utilisez le clavier."
                                SpeechRecognizer.ERROR_AUDIO ->
                                    "Le micro est indisponible. Vérifiez qu’il n’est pas déjà utilisé."
                                SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
                                    "Le service vocal ne répond pas. Vérifiez la connexion ou utilisez le clavier."
                                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                                    "Autorisez le microphone dans les paramètres Android."
                                else -> "Le service vocal est indisponible. Réessayez ou utilisez le clavier."
                            }
                        }

                        // A non-blank result ends the session by closing the dialog, whose
                        // disposal then releases the recognizer; a blank result keeps the session
                        // until a retry or dismissal disposes it.
                        override fun onResults(results: Bundle?) {
                            if (!active) return
                            listening = false
                            // Keeps only the first hypothesis, trimmed and cut to 200 characters;
                            // e.g. "  Star Wars " becomes "Star Wars", while a null bundle or an
                            // empty list yields null and the no-title message.
                            val phrase = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                                ?.firstOrNull()?.trim()?.take(200)
                            if (phrase.isNullOrBlank()) {
                                message = "Aucun titre reconnu. Réessayez ou utilisez le clavier."
                            } else {
                                // close is called before onResult, so the dialog is already
                                // leaving composition when the caller acts on the phrase.
                                closeState.value()
                                onResultState.value(phrase)
                            }
                        }
                    },
                )
                // Set before startListening so the watchdog starts counting; if startListening
                // throws, the catch below clears it again.
                listening = true
                recognizer?.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                    // Only one hypothesis is asked for, matching the firstOrNull above.
                    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                })
            } catch (_: Exception) {
                // A recognizer created before the failure stays in recognizer and is still
                // destroyed by release on dispose.
                listening = false
                message = "Impossible d’ouvrir le micro. Utilisez le clavier ou réessayez."
            }
        }

        // Release the microphone and close the dialog once the screen is stopped.
        val stopFromLifecycle = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Releases at once instead of waiting for disposal, because closing only removes
                // the dialog at the next recomposition.
                release()
                closeState.value()
            }
        }
        lifecycle.addObserver(stopFromLifecycle)
        // Runs when a key changes, including each retry, and when the dialog leaves composition.
        onDispose {
            lifecycle.removeObserver(stopFromLifecycle)
            release()
        }
    }

    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            if (!listening && !denied) {
                Action("Réessayer", { capture++ })
            }
        },
        dismissButton = {
            Action(
                "Fermer le micro",
                onClick = close,
                modifier = Modifier.testTag("voice-search-close"),
            )
        },
        title = { Text("Recherche vocale") },
        text = {
            RemoteInputHost(close)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // Shows the latest status set by the recognizer callbacks, the watchdog or the
                // setup branches above.
                Text(message, modifier = Modifier.testTag("voice-search-status"))
                Text("La recherche utilise le micro de cet appareil.")
            }
        },
    )
}
