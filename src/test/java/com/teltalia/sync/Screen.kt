package com.teltalia.sync

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.teltalia.AppHarness
import org.robolectric.Shadows.shadowOf

/** Reads and drives any activity's Compose screen through its semantics (what a user sees and taps). */
internal object Screen {
    private fun root(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    private fun own(node: SemanticsNode) = (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    private fun all(activity: Activity) = root(activity.window.decorView)?.let { nodes(it.semanticsOwner.unmergedRootSemanticsNode) } ?: emptyList()

    fun texts(activity: Activity): List<String> = all(activity).flatMap(::own)

    /** Waits until [text] shows (or a text starting with it, when [prefix]). */
    fun shows(activity: Activity, text: String, prefix: Boolean = false, seconds: Long = 20) =
        AppHarness.waitUntil(seconds) { texts(activity).any { if (prefix) it.startsWith(text) else it == text } }

    /** Taps the innermost clickable whose texts include [text]. */
    fun click(activity: Activity, text: String) {
        val target = all(activity).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && text in nodes(it).flatMap(::own) }
            .minByOrNull { nodes(it).size } ?: error("no button \"$text\" in ${texts(activity)}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(activity: Activity, label: String, value: String) {
        val field = all(activity).first { it.config.getOrNull(SemanticsActions.SetText) != null && label in nodes(it).flatMap(::own) }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
