package com.teltalia.remote

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.teltalia.AppHarness
import com.teltalia.KbeApp
import com.teltalia.MainActivity
import com.teltalia.player.PlayerEngine
import com.teltalia.PhoneRemoteActivity
import com.teltalia.TvApprovalActivity
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.Source
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceKind
import com.teltalia.sync.Screen
import com.teltalia.ui.AppViewModel
import androidx.lifecycle.ViewModelProvider
import stubs.FileHost
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * J33 phone as remote and J34 continue on TV, both sides this app: PhoneRemoteActivity pairs with the TV's RemoteReceiver by PIN and by QR
 * and drives it. The phone only talks to private LAN addresses, so this runs where the machine has one: .ci/run
 * starts it in a network namespace of its own with a private address (not in the plain `mvn test` run).
 */
@RunWith(RobolectricTestRunner::class)
class RemoteLanCheck {
    @get:Rule val rule = createEmptyComposeRule()
    private val screen = Screen(rule)

    private val app get() = ApplicationProvider.getApplicationContext<KbeApp>()

    @Test
    fun j33j34PhoneAsRemoteAndContinueOnTv() {
        val bytes = javaClass.getResourceAsStream("/media/sample.ts")!!.readBytes()
        FileHost(mapOf("/film.ts" to bytes)).start().use { host ->
            // The TV: the app in front with its receiver on, showing a PIN.
            val tv = AppHarness.launch().get()
            assertTrue(screen.waitUntil(90) { AppHarness.screenTexts(tv).contains("Accueil") })
            val film = Media("films:42", "films", "42", MediaKind.MOVIE, "Le Film", url = "${host.base}/film.ts")
            app.database.putSource(Source("films", "Films", SourceKind.M3U, SourceConfig("${host.base}/list.m3u"), syncedAt = 1))
            app.database.putMedia(listOf(film))
            app.resumeRemoteAuthorization()
            val receiver = app.remoteReceiver.state.value
            assertTrue(receiver.addresses.isNotEmpty())
            // J33: the phone pairs by address and PIN; a wrong PIN is refused.
            val phone = Robolectric.buildActivity(PhoneRemoteActivity::class.java).setup().get()
            assertTrue(screen.shows("Autres options de connexion"))
            screen.click("Autres options de connexion")
            screen.type("Adresse de la console", receiver.addresses.first())
            screen.type("Code affiché sur la console", "000000")
            screen.click("Associer la console")
            assertTrue(screen.shows("Associer la console"))
            assertFalse(app.remoteClient.paired())
            app.refreshRemoteAuthorization()
            screen.type("Code affiché sur la console", app.remoteReceiver.state.value.code)
            screen.click("Associer la console")
            assertTrue(screen.waitUntil { app.remoteClient.paired() })
            // It reads the TV's status and sends commands.
            assertTrue(screen.shows("Télécommande prête. KBE Stream reste ouvert en arrière-plan."))
            val engine = MainActivity::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(tv) as PlayerEngine
            screen.click("Baisser le volume")
            assertTrue(screen.waitUntil { engine.player.volume < 1f })
            // Pairing by the TV's QR (remote only), approved on the phone.
            val link = app.remoteReceiver.qrPairing()
            val approval = Robolectric.buildActivity(TvApprovalActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link.url))).setup().get()
            screen.click("Autoriser cette telecommande")
            assertTrue(screen.shows("Telecommande TV autorisee", part = true))
            assertEquals(1, app.remoteClient.peers().size)

            // J34: the phone sends the film it plays at 2 s; it stops locally once the TV is ready, the TV plays on.
            // (The TV shows its player once first: composing it the first time under Robolectric can outlast the
            // 2 s the TV gives a command.)
            screen.click("▶ Lecture")
            assertTrue(screen.waitUntil(30) { engine.state.value.playing })
            val vm = ViewModelProvider(tv)[AppViewModel::class.java]
            var stoppedHere = false
            val outcome = app.persistenceScope.async {
                val sender = TransferSender { action, value, id -> app.remoteClient.command(action, value, id) }
                sender.transfer(vm.transferRequest(film, 2_000, 6_000), app.remoteClient.selectedPeer()) { stoppedHere = true }
            }
            assertTrue(screen.waitUntil(60) { outcome.isCompleted })
            assertTrue(outcome.getCompleted().message, outcome.getCompleted().success)
            assertTrue(stoppedHere)
            val status = app.persistenceScope.async { app.remoteClient.state() }
            assertTrue(screen.waitUntil { status.isCompleted })
            assertEquals("Le Film", status.getCompleted().title)
            assertTrue(status.getCompleted().positionMs >= 2_000)
        }
    }
}
