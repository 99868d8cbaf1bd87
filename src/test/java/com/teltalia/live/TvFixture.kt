package com.teltalia.live

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.teltalia.AppHarness
import com.teltalia.MainActivity
import com.teltalia.data.Repository
import com.teltalia.domain.Source
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceKind
import com.teltalia.ui.AppViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import stubs.FileHost

/**
 * An M3U provider on the FileHost stand-in: six channels (five of the French plan, one in group "Docs" with no
 * tvg-id), TF1 with a catch-up template ({utc}, {duration}, {start}), and an XMLTV guide (adopted from x-tvg-url) around [now].
 */
class TvFixture(val now: Long = System.currentTimeMillis()) : AutoCloseable {
    private val files = HashMap<String, ByteArray>()
    val host = FileHost(files).apply { start() }
    val sample: ByteArray = javaClass.getResource("/media/sample.ts")!!.readBytes()

    init {
        val b = host.base
        files["/list.m3u"] = """#EXTM3U x-tvg-url="$b/guide.xml"
#EXTINF:-1 tvg-id="tf1.fr" group-title="TNT" catchup-days="2" catchup-source="$b/catchup/tf1.ts?utc={utc}&d={duration}&s={start}",TF1
$b/tf1.ts
#EXTINF:-1 tvg-id="france2.fr" group-title="TNT",France 2
$b/f2.ts
#EXTINF:-1 tvg-id="m6.fr" group-title="TNT",M6
$b/m6.ts
#EXTINF:-1 tvg-id="tmc.fr" group-title="TNT",TMC
$b/tmc.ts
#EXTINF:-1 tvg-id="w9.fr" group-title="TNT",W9
$b/w9.ts
#EXTINF:-1 group-title="Docs",Docu Plus
$b/docu.ts
""".toByteArray()
        listOf("tf1", "f2", "m6", "tmc", "w9", "docu", "catchup/tf1").forEach { files["/$it.ts"] = sample }
        val time = SimpleDateFormat("yyyyMMddHHmmss Z").apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun p(channel: String, title: String, from: Long, to: Long) =
            "<programme start=\"${time.format(Date(now + from))}\" stop=\"${time.format(Date(now + to))}\" channel=\"$channel\"><title>$title</title><desc>$title.</desc></programme>"
        files["/guide.xml"] = ("<?xml version=\"1.0\"?><tv>" +
            listOf("tf1.fr" to "TF1", "france2.fr" to "France 2", "m6.fr" to "M6", "docu.fr" to "Documentaires")
                .joinToString("") { "<channel id=\"${it.first}\"><display-name>${it.second}</display-name></channel>" } +
            p("tf1.fr", "Journal d’hier", -25 * H, -23 * H - 30 * MIN) + p("tf1.fr", "Direct du jour", -23 * H - 30 * MIN, 3 * MIN) +
            p("tf1.fr", "Film du soir", 3 * MIN, 2 * H) + p("france2.fr", "Jeu de France 2", -H, H) +
            p("m6.fr", "Série de M6", -H, H) + p("docu.fr", "Les volcans", -H, H) + "</tv>").toByteArray()
    }

    lateinit var controller: ActivityController<MainActivity>

    /** Starts the app, adds [source] as the app's source form does (vm.saveSource), imports the M3U guide when asked. */
    fun launch(guide: Boolean = true, source: Source = Repository.newSource("Fournisseur", SourceKind.M3U, SourceConfig(url = host.base + "/list.m3u"))): Pair<MainActivity, AppViewModel> {
        // Else Robolectric moves the clock on at each frame asked: the startup's progress animation would run the app's
        // clock (and its 45 s startup timeout) far ahead of real time while setup() idles.
        ShadowChoreographer.setPaused(true)
        controller = AppHarness.launch()
        val activity = controller.get()
        check(Screen.shows("Accueil", seconds = 60)) { Screen.texts().toString() }
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        vm.saveSource(source)
        check(AppHarness.waitUntil { vm.state.value.sources.any { it.id == source.id && it.syncedAt > 0 } })
        if (guide) {
            vm.epg(vm.state.value.sources.first { it.id == source.id })
            check(AppHarness.waitUntil { "GET /guide.xml" in host.requests.toString() && vm.state.value.busy.isEmpty() })
        }
        return activity to vm
    }

    /** Closes the activity (its player stops reading) and the host. */
    override fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        host.close()
    }

    companion object {
        const val MIN = 60_000L
        const val H = 3_600_000L
    }
}

/** Reads and taps the app's Compose screens in every window (the activity and its dialogs). */
object Screen {
    private fun composeRoots(view: View): List<ViewRootForTest> =
        if (view is ViewRootForTest) listOf(view)
        else if (view is ViewGroup) (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) } else emptyList()

    private fun nodes(): List<SemanticsNode> {
        val global = WindowManagerGlobal.getInstance()
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return global.viewRootNames.mapNotNull { global.getRootView(it) }.flatMap { composeRoots(it) }
            // Robolectric draws nothing, so Compose's layout pass (run from dispatchDraw) is driven here.
            .onEach { it.view.draw(Canvas()) }.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.labels() = (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** The Compose view of the activity's window (it takes the key events). */
    fun composeView(activity: android.app.Activity): View = composeRoots(activity.window.decorView).first().view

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
