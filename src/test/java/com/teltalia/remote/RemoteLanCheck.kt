package com.teltalia.remote

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.teltalia.AppHarness
import com.teltalia.KbeApp
import com.teltalia.MainActivity
import com.teltalia.PhoneRemoteActivity
import com.teltalia.TvApprovalActivity
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Source
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceKind
import com.teltalia.player.PlayerEngine
import com.teltalia.ui.AppViewModel
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.FileHost

/**
 * J33 phone as remote and J34 continue on TV, both sides this app: PhoneRemoteActivity pairs with the TV's RemoteReceiver by PIN and by QR
 * and drives it. The phone only talks to private LAN addresses, so this runs where the machine has one: .ci/run
 * starts it in a network namespace of its own with a private address (not in the plain `mvn test` run).
 * No compose test rule: it would give the TV's compositions a test dispatcher on which TransferReceiver's steps resume
 * off the main thread; here every screen runs on the main looper as in the app.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteLanCheck {
    private val app get() = ApplicationProvider.getApplicationContext<KbeApp>()

    /** The unmerged semantics nodes of [activity]'s Compose screen, laid out first (Robolectric never draws, where Compose lays out). */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        val r = root(activity.window.decorView) ?: return emptyList()
        r.measureAndLayoutForTest()
        return all(r.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun shows(a: Activity, text: String, part: Boolean = false, seconds: Long = 20) =
        AppHarness.waitUntil(seconds) { nodes(a).any { n -> n.labels().any { if (part) text in it else it == text } } }

    /** The nearest holder of [text] (self or ancestor) with [action]'s semantics, once it shows (lists scrolled on) and is enabled. */
    private fun holder(a: Activity, text: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<*>): SemanticsNode {
        var found: SemanticsNode? = null
        AppHarness.waitUntil(20) {
            found = nodes(a).filter { text in it.labels() }.firstNotNullOfOrNull { n ->
                generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(action) != null }
            }?.takeIf { !it.config.contains(SemanticsProperties.Disabled) }
            if (found == null) nodes(a).forEach { it.config.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, 300f) }
            found != null
        }
        return checkNotNull(found) { "no \"$text\" with $action in ${nodes(a).flatMap { it.labels() }}" }
    }

    private fun click(a: Activity, text: String) {
        holder(a, text, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!()
        AppHarness.waitUntil(1) { false }
    }

    private fun type(a: Activity, label: String, value: String) {
        holder(a, label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        AppHarness.waitUntil(1) { false }
    }

    @Test
    fun j33j34PhoneAsRemoteAndContinueOnTv() {
        val bytes = javaClass.getResourceAsStream("/media/sample.ts")!!.readBytes()
        FileHost(mapOf("/film.ts" to bytes)).start().use { host ->
            // The TV: the app in front with its receiver on, showing a PIN.
            val tv = AppHarness.launch().get()
            assertTrue(nodes(tv).flatMap { it.labels() }.toString(), shows(tv, "Accueil", seconds = 90))
            // The TV plays a demo film once first: composing its player the first time under Robolectric can outlast
            // the 2 s the TV gives a command.
            val engine = MainActivity::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(tv) as PlayerEngine
            fun tag(t: String) = nodes(tv).firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == t }
            assertTrue(AppHarness.waitUntil { tag("nav-movies") != null })
            tag("nav-movies")!!.config[SemanticsActions.OnClick].action!!()
            click(tv, "Horizons")
            assertTrue(AppHarness.waitUntil { tag("details-play") != null })
            tag("details-play")!!.config[SemanticsActions.OnClick].action!!()
            assertTrue(AppHarness.waitUntil(30) { engine.state.value.playing })
            val film = Media("films:42", "films", "42", MediaKind.MOVIE, "Le Film", url = "${host.base}/film.ts")
            app.database.putSource(Source("films", "Films", SourceKind.M3U, SourceConfig("${host.base}/list.m3u"), syncedAt = 1))
            app.database.putMedia(listOf(film))
            app.resumeRemoteAuthorization()
            val receiver = app.remoteReceiver.state.value
            assertTrue(receiver.addresses.isNotEmpty())
            // J33: the phone pairs by address and PIN; a wrong PIN is refused.
            val phone = Robolectric.buildActivity(PhoneRemoteActivity::class.java).setup().get()
            click(phone, "Autres options de connexion")
            type(phone, "Adresse de la console", receiver.addresses.first())
            type(phone, "Code affiché sur la console", "000000")
            click(phone, "Associer la console")
            assertTrue(shows(phone, "Associer la console"))
            assertFalse(app.remoteClient.paired())
            app.refreshRemoteAuthorization()
            type(phone, "Code affiché sur la console", app.remoteReceiver.state.value.code)
            click(phone, "Associer la console")
            assertTrue(AppHarness.waitUntil { app.remoteClient.paired() })
            // It reads the TV's status and sends commands.
            assertTrue(shows(phone, "Télécommande prête. KBE Stream reste ouvert en arrière-plan."))
            click(phone, "Baisser le volume")
            assertTrue(AppHarness.waitUntil { engine.player.volume < 1f })
            // Pairing by the TV's QR (remote only), approved on the phone.
            val link = app.remoteReceiver.qrPairing()
            val approval = Robolectric.buildActivity(TvApprovalActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link.url))).setup().get()
            click(approval, "Autoriser cette telecommande")
            assertTrue(shows(approval, "Telecommande TV autorisee", part = true))
            assertEquals(1, app.remoteClient.peers().size)

            // J34: the phone sends the film it plays at 2 s; it stops locally once the TV is ready, the TV plays on.
            val vm = ViewModelProvider(tv)[AppViewModel::class.java]
            var stoppedHere = false
            val outcome = app.persistenceScope.async {
                val sender = TransferSender { action, value, id -> app.remoteClient.command(action, value, id) }
                sender.transfer(vm.transferRequest(film, 2_000, 6_000), app.remoteClient.selectedPeer()) { stoppedHere = true }
            }
            assertTrue(AppHarness.waitUntil(60) { outcome.isCompleted })
            assertTrue(outcome.getCompleted().message, outcome.getCompleted().success)
            assertTrue(stoppedHere)
            val status = app.persistenceScope.async { app.remoteClient.state() }
            assertTrue(AppHarness.waitUntil { status.isCompleted })
            assertEquals("Le Film", status.getCompleted().title)
            assertTrue(status.getCompleted().positionMs >= 2_000)
        }
    }
}
