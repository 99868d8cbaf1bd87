package com.teltalia.recording

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import java.io.File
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

    private fun all() = roots().onEach { it.measureAndLayoutForTest() }.flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    fun texts(): List<String> = all().flatMap(::label)
    fun tags(): List<String> = all().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }

    /** Scrolls the list tagged [tag] by [by] pixels. */
    fun scroll(tag: String, by: Float) {
        all().lastOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }?.config?.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, by)
        run()
    }

    /** Taps (or long-presses) the clickable element that shows [text] in the last window showing it. */
    fun tap(text: String, long: Boolean = false): Boolean {
        val key = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        var node: SemanticsNode? = all().lastOrNull { text in label(it) } ?: return false
        while (node != null && node.config.getOrNull(key) == null) node = node.parent
        node?.config?.getOrNull(key)?.action?.invoke() ?: return false
        run()
        return true
    }

    /**
     * Runs the main looper's tasks of the next 100 ms, at most 2000: idle() and idleFor() never return while an
     * open menu (its popup polls its place frame after frame) or an endless animation keeps asking for frames.
     */
    private fun run() {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + 100
        repeat(2000) { looper.nextScheduledTaskTime.toMillis().let { if (it == 0L || it > end) return }; looper.runOneTask() }
    }
}

/** sample.ts rewritten as MP4 by the app's own converter: the film the stand-ins serve and the video the library holds. */
internal fun sampleMp4(dir: File): File {
    val ts = File.createTempFile("sample", ".ts", dir).apply { writeBytes(Screens::class.java.getResource("/media/sample.ts")!!.readBytes()) }
    return File.createTempFile("sample", ".mp4", dir).also { VideoFiles.transportToMp4(ts, it); ts.delete() }
}
