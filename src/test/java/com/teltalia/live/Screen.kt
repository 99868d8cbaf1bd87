package com.teltalia.live

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.teltalia.AppHarness

/** Reads and taps the app's Compose screens in every window (the activity and its dialogs). */
object Screen {
    private fun composeRoots(view: View): List<ViewRootForTest> =
        if (view is ViewRootForTest) listOf(view)
        else if (view is ViewGroup) (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) } else emptyList()

    private fun nodes(): List<SemanticsNode> {
        val global = WindowManagerGlobal.getInstance()
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return global.viewRootNames.mapNotNull { global.getRootView(it) }.flatMap { composeRoots(it) }
            .flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.labels() = (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    fun texts(): List<String> = nodes().flatMap { it.labels() }

    /** Waits for a text (whole label, or part of one with [part]) to show. */
    fun shows(text: String, part: Boolean = false, seconds: Long = 20) =
        AppHarness.waitUntil(seconds) { texts().any { if (part) text in it else it == text } }

    /** Taps the nearest clickable holder of the first label equal to [text] (or containing it with [part]). */
    fun tap(text: String, part: Boolean = false) {
        check(shows(text, part)) { "no \"$text\" in ${texts()}" }
        var node: SemanticsNode? = nodes().first { n -> n.labels().any { if (part) text in it else it == text } }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        AppHarness.waitUntil(1) { false }
    }
}
