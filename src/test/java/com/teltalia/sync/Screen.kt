package com.teltalia.sync

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Reads and drives the Compose screens of every activity the test opened, through the compose test rule (whose
 * frame clock keeps screens recomposing from one test to the next), scrolling lists as a user would.
 */
internal class Screen(private val rule: ComposeTestRule) {
    /** Runs the main looper (the app's coroutines use delays on Main) until [done] holds or [seconds] pass. */
    fun waitUntil(seconds: Long = 20, done: () -> Boolean) = runCatching {
        rule.waitUntil(seconds * 1000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }
    }.isSuccess

    private fun present(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    private fun scrolled(m: SemanticsMatcher) = rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices
        .any { runCatching { rule.onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(m) }.isSuccess }

    private fun reach(m: SemanticsMatcher, what: String) =
        check(waitUntil { present(m) || scrolled(m) }) { "no $what in ${texts()}" }

    fun texts(): List<String> = rule.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() }.distinct()

    /** Waits until [text] shows (or a text containing it, when [part]). */
    fun shows(text: String, part: Boolean = false, seconds: Long = 20) =
        waitUntil(seconds) { present(hasText(text, substring = part)) || scrolled(hasText(text, substring = part)) }
            .also { if (!it) System.err.println("\"$text\" not shown; the screens show ${texts()}") }

    /** Taps the button showing [text] (or described by it, for icon buttons). */
    fun click(text: String) {
        val m = (hasText(text) or hasContentDescription(text)) and hasClickAction()
        reach(m, "button \"$text\"")
        rule.onAllNodes(m).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val m = hasSetTextAction() and hasText(label)
        reach(m, "field \"$label\"")
        rule.onAllNodes(m).onFirst().performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(value)) }
    }
}
