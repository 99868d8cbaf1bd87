package com.teltalia.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.teltalia.MainActivity
import android.os.Looper
import java.time.Duration
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import org.junit.runner.Description
import org.junit.runners.model.Statement
import stubs.AndroidKeyStoreStub

/** KbeApp from the manifest, then MainActivity under the compose test rule (the device keystore stand-in first). */
class AppRule : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    val vm: AppViewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    override fun apply(base: Statement, description: Description): Statement {
        val inner = compose.apply(base, description)
        return object : Statement() {
            override fun evaluate() { AndroidKeyStoreStub.install(); com.teltalia.AppHarness.forgetEarlierApp(); inner.evaluate() }
        }
    }

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [done], letting the main looper's clock run on (the app's coroutines use delays on Main). */
    fun waitUntil(seconds: Long = 30, done: () -> Boolean) = compose.waitUntil(seconds * 1000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done()
    }

    /** Lets the app run on for about a second (for checks that something did not come back). */
    fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); compose.waitForIdle() }

    fun await(text: String, substring: Boolean = false, seconds: Long = 30) = try {
        waitUntil(seconds) { shows(text, substring) }
    } catch (e: Throwable) {
        println(com.teltalia.AppHarness.screenTexts(compose.activity)); throw e
    }

    fun awaitGone(text: String) = waitUntil { !shows(text) }

    /** Clicks the first clickable node showing [text] (by its click action: it may sit past the viewport's edge). */
    fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    fun clickTag(tag: String) = compose.onAllNodesWithTag(tag).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** Start: the guest demo catalogue's home is shown (its featured title is drawn at random). */
    fun home() = waitUntil(60) { shows("Personnaliser l’accueil") && vm.state.value.featured != null }
}
