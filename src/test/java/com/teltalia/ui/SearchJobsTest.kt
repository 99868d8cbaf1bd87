/*
 * Runs four search paths in one flow against the same activity and view model: typing in the top
 * bar's search field, an ACTION_SEARCH intent delivered as a new intent, the phone remote's
 * "search" command, and a voice result from the speech recogniser. Each later path first goes back
 * home through the "nav-home" tab, so every search starts from the same screen. The helper found()
 * then waits until the view model's media titles equal the expected list, so each step checks the
 * search result itself and not just what is on screen.
 */
package com.teltalia.ui

import android.Manifest
import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.teltalia.KbeApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

/** J10: search from the top bar, an ACTION_SEARCH intent, the phone remote and the voice recogniser. */
@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {
    @get:Rule val app = AppRule()

    /**
     * Passes only when the titles match exactly and in order, so one extra or missing result keeps
     * it waiting.
     */
    private fun found(vararg titles: String) = app.waitUntil(30) { app.vm.state.value.media.map { it.title } == titles.toList() }

    @Test fun topBarIntentRemoteAndVoiceSearch() {
        app.home()
        val vm = app.vm
        app.clickTag("app-search"); app.await("Recherche")
        app.compose.onNodeWithTag("library-query").performTextInput("carnets")
        found("Carnets d’Atlas"); app.await("Carnets d’Atlas")

        app.clickTag("nav-home"); app.home()
        val activity = app.compose.activity
        val launch = activity.intent
        // The query is padded with spaces on purpose: the assertion below expects the view model
        // to hold it trimmed to "Nocturne".
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "  Nocturne "))
        activity.intent = launch // the test rule finds its activity by the launch intent (onNewIntent set the search one)
        found("Nocturne"); assertEquals("Nocturne", vm.state.value.query)

        // The phone remote's "search" command, as the TV-side receiver hands it to the activity.
        app.clickTag("nav-home"); app.home()
        val kbe = activity.application as KbeApp
        // The handler is called directly with a command, its text and the current workspace's
        // files id; an empty "error" entry in the reply is what counts as the command being
        // accepted.
        val reply = kbe.remoteReceiver.handler!!("search", "Matière", vm.workspace.files.id)
        assertEquals("", reply["error"])
        found("Matière")

        // Voice search asks the recogniser (microphone granted, a recognition service installed).
        shadowOf(kbe).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = ComponentName("com.example.voice", "com.example.voice.Recognizer")
        // Registers a made-up package as a service answering the RecognitionService interface in
        // the shadow package manager, so a lookup for an installed recogniser finds one.
        shadowOf(kbe.packageManager).apply { addServiceIfNotPresent(service); addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE)) }
        app.clickTag("library-search-toggle"); app.click("Micro")
        // The recogniser is only created after the microphone click is handled, so reading the
        // latest one before this wait could give null.
        app.waitUntil(30) { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val recogniser = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, recogniser.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL))
        // The recognised word is lowercase, yet the result must be the capitalised title
        // "Horizons".
        recogniser.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("horizons")) })
        found("Horizons")
    }
}
