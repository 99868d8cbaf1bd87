package com.teltalia.recording

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf

/** Reads and taps the Compose screens of every open window (activity, dialogs, menus) by their texts. */
internal object Screens {
    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return views.filterIsInstance<View>().mapNotNull(::find)
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    private fun label(node: SemanticsNode) = (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    private fun all() = roots().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    fun texts(): List<String> = all().flatMap(::label)

    /** Taps (or long-presses) the clickable element that shows [text] in the last window showing it. */
    fun tap(text: String, long: Boolean = false): Boolean {
        val key = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        var node: SemanticsNode? = all().lastOrNull { text in label(it) } ?: return false
        while (node != null && node.config.getOrNull(key) == null) node = node.parent
        node?.config?.getOrNull(key)?.action?.invoke() ?: return false
        shadowOf(Looper.getMainLooper()).idle()
        return true
    }
}
