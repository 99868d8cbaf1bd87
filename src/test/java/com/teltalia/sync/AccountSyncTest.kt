/*
 * Drives the account page, the cloud sync journal and the sync rules against a local CloudServer
 * that is started once for the whole class. Because the companion starts and closes that server,
 * every test shares its users, rows, requests and recoveries lists, so checks on them can see what
 * an earlier test left there. j30 works only through the account screens via Screen. j31 signs in
 * directly, fills the workspace database, and checks that a second CatalogDb with its own
 * CloudJournal rebuilds that data from a pull. The last test calls CloudJournal, SourceVault and
 * AccountAccess directly, without any UI. Each test installs AndroidKeyStoreStub before it opens
 * an activity, signs in or opens a database.
 */
package com.teltalia.sync

import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.teltalia.AccountActivity
import com.teltalia.AppHarness
import com.teltalia.KbeApp
import com.teltalia.MainActivity
import com.teltalia.data.CatalogDb
import com.teltalia.data.Repository
import com.teltalia.data.SettingsStore
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.PlaybackState
import com.teltalia.domain.Profile
import com.teltalia.domain.SeriesFollow
import com.teltalia.domain.Source
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceKind
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStub
import stubs.CloudServer

/** J30 account and J31 cloud sync against the cloud stand-in, and the sync rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class AccountSyncTest {
    /**
     * An empty compose rule launches no activity itself; each test starts its own through
     * Robolectric or AppHarness, and the rule reads whatever is composed.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit builds a new test instance for each test, so each test gets its own Screen over that
     * test's rule.
     */
    private val screen = Screen(rule)

    companion object {
        // This is the password of the only account the server is given; the vault test also uses
        // it as the input to derive.
        const val PASSWORD = "correct horse battery"
        // Set in up(); reading it before the BeforeClass hook has run throws.
        lateinit var cloud: CloudServer

        @BeforeClass @JvmStatic fun up() {
            // start() returns a wider type, hence the cast; the value kept in cloud is whatever
            // serveTheApp() returns.
            cloud = (CloudServer(mapOf("sync@example.org" to PASSWORD)).start() as CloudServer).serveTheApp()
        }

        // Runs once, after every test of the class has finished.
        @AfterClass @JvmStatic fun down() = cloud.close()
    }

    /**
     * A getter, so each read fetches the application of the test that is running now.
     */
    private val app get() = ApplicationProvider.getApplicationContext<KbeApp>()

    @Test
    fun j30AccountPage() {
        AndroidKeyStoreStub.install()
        // setup() takes the activity through create, start and resume; page is kept so the test
        // can later inspect the activities it started.
        val page = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        assertTrue(screen.shows("Inscription"))
        // Sign-up sends the account to confirm by e-mail and does not sign in.
        screen.click("Inscription")
        screen.type("Adresse e-mail", "new@example.org")
        screen.type("Mot de passe", "a long new password")
        screen.click("Créer mon compte")
        // The confirmation message is longer than this text, so part = true matches it as a
        // substring.
        assertTrue(screen.shows("Si l’inscription est acceptée", part = true))
        // The server has the new user, yet no owner is set locally.
        assertTrue("new@example.org" in cloud.users)
        assertNull(app.accounts.owner)
        // A wrong password is refused; the reset link is asked for.
        screen.click("Connexion")
        screen.type("Mot de passe", "not the password")
        screen.click("Se connecter")
        assertTrue(screen.shows("Connexion expirée ou identifiants incorrects. Reconnectez votre compte."))
        assertNull(app.accounts.owner)
        screen.click("Mot de passe oublié")
        assertTrue(screen.shows("Si ce compte existe", part = true))
        // The address was not typed again under Connexion, so the recovery request used the value
        // already in the e-mail field; the exact list also means no earlier test recorded a
        // recovery.
        assertEquals(listOf("new@example.org"), cloud.recoveries)
        // Sign-in restarts the app on the account and the page shows the unpaid access.
        screen.type("Mot de passe", "a long new password")
        screen.click("Se connecter")
        // waitUntil returns false on timeout instead of throwing, so the assertion turns a timeout
        // into a failure; peek leaves the intent in place, and nextStartedActivity on the next
        // line consumes it.
        assertTrue(screen.waitUntil { shadowOf(page).peekNextStartedActivity() != null })
        assertEquals(MainActivity::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
        assertTrue(app.accounts.owner != null)
        assertTrue(screen.shows("Abonnements Google Play en préparation"))
        // The plan "none" matches the base JSON used for the unpaid-access title in the last test.
        assertEquals("none", app.accounts.access.value.snapshot?.plan)
        assertTrue(app.accounts.status.value.sourcesUnlocked)
        // Sign-out, after confirming.
        screen.click("Se déconnecter")
        screen.click("Déconnecter")
        // Sign-out finishes asynchronously, so the test waits until the owner is cleared and the
        // status shows disconnected.
        assertTrue(screen.waitUntil { app.accounts.owner == null && !app.accounts.status.value.connected })
    }

    @Test
    fun j31SyncWhileInFrontSeenFromSecondWorkspace() {
        AndroidKeyStoreStub.install()
        // Signs in through the accounts API without any UI; runBlocking is needed because login
        // suspends.
        runBlocking { app.accounts.login("sync@example.org", PASSWORD) }
        val owner = app.accounts.owner!!
        // The returned controller is used below to pause, stop and destroy the activity.
        val controller = AppHarness.launch()
        // Startup prepares the cloud journal and loop; the loop's first round bootstraps (after the sign-in's own).
        assertTrue(screen.waitUntil { app.workspace.loop != null && cloud.requests.count { "kbe_cloud_rows" in it && "or=" in it } >= 2 })
        val db = app.workspace.database
        val source = Source("src1", "Films", SourceKind.M3U, SourceConfig("${cloud.base}/films.m3u", "ana", "secret-pass"), syncedAt = 1)
        val film = Media("src1:42", "src1", "42", MediaKind.MOVIE, "Le Film")
        val series = Media("src1:s7", "src1", "s7", MediaKind.SERIES, "La Série")
        db.putProfile(Profile("kid", "Léo", child = true))
        db.putSource(source)
        db.putMedia(listOf(film, series))
        // Progress is 60 000 ms of a 5 400 000 ms film; the second workspace must read back
        // exactly 60 000.
        db.putState(PlaybackState("main", film.id, favorite = true, positionMs = 60_000, durationMs = 5_400_000))
        db.putFollow("main", SeriesFollow(series.id, true, System.currentTimeMillis()))
        runBlocking { app.workspace.settings.save(app.workspace.settings.forProfile("main").copy(playbackSpeed = 1.5f)) }
        // Leaving the foreground runs one last sync, which pushes every change.
        controller.pause().stop()
        // There is one collection per write above, except that the single putState yields both
        // favorite and progress.
        val wanted = setOf("profile", "source", "favorite", "progress", "follow", "preference")
        // containsAll allows rows of other collections to be present as well.
        assertTrue(screen.waitUntil { cloud.rows.map { it.collection }.containsAll(wanted) })
        controller.destroy()
        // The source travels sealed: no password in clear on the server.
        assertFalse(cloud.rows.first { it.collection == "source" }.payload.toString().contains("secret-pass"))

        // A second workspace of the same account receives it all.
        val session = runBlocking { app.accounts.session()!! }
        // The second journal gets this same key, so it can open the config that the first
        // workspace sealed.
        val key = app.accounts.sourceKey(owner)!!
        // A separate database file; use closes it when the block ends.
        CatalogDb(app, app.secretStore(), "device2.db").use { other ->
            runBlocking { Repository(app, other).initialize(includeDemo = false) }
            // The "device2_" prefix keeps these settings apart from the workspace's own store.
            val settings = SettingsStore(app, "device2_")
            val journal = CloudJournal(other, settings, ownerId = owner, sourceKey = { key })
            // receive applies the rows that pull returns for this session, with 0 passed as the
            // second argument.
            journal.receive(runBlocking { app.accounts.api.pull(session, 0) })
            assertTrue(other.profiles().any { it.id == "kid" && it.child })
            // single() requires exactly one source, and its config matches the original with token
            // and userId blanked.
            assertEquals(source.config.copy(token = "", userId = ""), other.sources().single().config)
            // Favourites, progress and follows wait for the catalogue, then apply.
            other.putMedia(listOf(film, series))
            // Only now does the catalogue hold the film and series ids, so rows that waited can
            // apply.
            journal.retryPending()
            val state = other.state("main", film.id)!!
            assertTrue(state.favorite)
            assertEquals(60_000L, state.positionMs)
            assertTrue(other.follows("main")[series.id]!!.following)
            // receive does not apply preferences; applyPreferences must be called before the
            // playback speed is read.
            runBlocking { journal.applyPreferences() }
            assertEquals(1.5f, runBlocking { settings.forProfile("main") }.playbackSpeed)
        }
    }

    @Test
    fun lastWriterWinsVaultSealingAndAccess() {
        AndroidKeyStoreStub.install()
        // A fixed owner id, used both by the journal and as the binding for sealing and wrapping.
        val owner = "0f0e0d0c-0b0a-0908-0706-050403020100"
        CatalogDb(app, app.secretStore(), "rules.db").use { db ->
            runBlocking { Repository(app, db).initialize(includeDemo = false) }
            // No sourceKey is given here, since this journal only handles profile rows.
            val journal = CloudJournal(db, SettingsStore(app, "rules_"), ownerId = owner)
            db.putProfile(Profile("kid", "Local"))
            val now = System.currentTimeMillis()
            // Builds a profile row for entity kid whose payload carries the given name; changed is
            // passed both as the change time and as the last argument.
            fun row(name: String, changed: Long, op: String) = CloudRow("profile", "kid", "kid",
                JsonParser.parseString("""{"name":"$name","child":false}""").asJsonObject, false, changed, op, changed)
            // An older remote change loses against the newer local edit, which stays queued.
            journal.receive(listOf(row("Old", now - 60_000, "a")))
            assertEquals("Local", db.profiles().first { it.id == "kid" }.name)
            assertEquals(1, journal.outbox().count { it.change.collection == "profile" && it.change.entityId == "kid" })
            // A newer one wins; the same version again, or an older one after it, changes nothing.
            journal.receive(listOf(row("Remote", now + 60_000, "b")))
            // "Older" (now + 30 000) predates the applied "Remote" (now + 60 000); "Tie" has
            // Remote's exact time but a different op, and neither one changes the name.
            journal.receive(listOf(row("Older", now + 30_000, "c"), row("Tie", now + 60_000, "a")))
            assertEquals("Remote", db.profiles().first { it.id == "kid" }.name)
            assertTrue(journal.outbox().none { it.change.collection == "profile" && it.change.entityId == "kid" })
            // A source linked under another remote id keeps its newer local edit against an older remote change.
            val key = SourceVault.newKey()
            // This journal shares the database and the settings prefix with the one above, but can
            // seal and open source configs with key.
            val linked = CloudJournal(db, SettingsStore(app, "rules_"), ownerId = owner, sourceKey = { key })
            val config = SourceConfig("https://tv.example/list.m3u", "ana", "pw")
            // The local id "loc" differs from the remote entity id "rem".
            db.putSource(Source("loc", "Local", SourceKind.M3U, config))
            // Builds a source row whose payload carries the config sealed with key for owner and
            // entry "rem".
            fun source(name: String, changed: Long, op: String) = CloudRow("source", "__account__", "rem",
                JsonParser.parseString("""{"name":"$name","kind":"M3U","active":true}""").asJsonObject.apply {
                    add("sealed", Gson().toJsonTree(SourceVault.sealSource(key, owner, "rem", config)))
                }, false, changed, op, changed)
            // Rows are at now − 120 000, then the local edit at the current time, then now − 60
            // 000: the second row is newer than the first but older than the edit.
            linked.receive(listOf(source("Linked", now - 120_000, "d")))
            db.updateSource(db.sources().first { it.id == "loc" }.copy(name = "Edited"))
            linked.receive(listOf(source("Old", now - 60_000, "e")))
            assertEquals("Edited", db.sources().single { it.id == "loc" }.name)
        }
        // Source vault: a config is sealed to its owner and entry; session fields never travel.
        val root = SourceVault.newKey()
        // token "tok" and userId "uid" are the session fields that must not survive sealing.
        val config = SourceConfig("https://tv.example", "ana", "pw", "https://tv.example/epg", "tok", "uid")
        val sealed = SourceVault.sealSource(root, owner, "s1", config)
        assertEquals(config.copy(token = "", userId = ""), SourceVault.openSource(root, owner, "s1", sealed))
        // Two failure cases: a different entry id ("s2") and a different key; runCatching records
        // each thrown error as a failure.
        for (open in listOf<() -> Any>({ SourceVault.openSource(root, owner, "s2", sealed) }, { SourceVault.openSource(SourceVault.newKey(), owner, "s1", sealed) }))
            assertTrue(runCatching(open).isFailure)
        // The root key is wrapped by the password; another password cannot open it.
        val salt = "ab".repeat(32)
        // The root key is wrapped under a key derived from PASSWORD and the fixed salt, and bound
        // to owner.
        val envelope = SourceVault.wrap(root, SourceVault.derive(PASSWORD, salt), owner)
        // contentEquals compares the bytes themselves rather than the array references.
        assertTrue(SourceVault.unwrap(envelope, SourceVault.derive(PASSWORD, salt), owner).contentEquals(root))
        assertTrue(runCatching { SourceVault.unwrap(envelope, SourceVault.derive("another password", salt), owner) }.isFailure)
        // Account access: flags must agree with the plan; expiry is shown before the plan.
        fun access(changes: JsonObject.() -> Unit) = runCatching {
            AccountAccess.parse(JsonParser.parseString("""{"schemaVersion":1,"ownerId":"$owner","plan":"none","source":"none","isOwner":false,
                "mobileAccess":false,"desktopAccess":false,"verifiedAtMs":5,"billingReady":false,"enforcementEnabled":true}""").asJsonObject.apply(changes), owner)
        }
        assertEquals("Abonnements Google Play en préparation", access {}.getOrThrow().title())
        // Mobile access on plan "none" does not agree with the plan, so the parse is rejected.
        assertTrue(access { addProperty("mobileAccess", true) }.isFailure)
        // expiresAtMs is 10 and title is asked at now = 11, one millisecond after expiry, so the
        // expiry text wins over the plan's title.
        assertEquals("Accès arrivé à échéance", access {
            addProperty("plan", "complet"); addProperty("source", "google_play"); addProperty("mobileAccess", true)
            addProperty("desktopAccess", true); addProperty("expiresAtMs", 10)
        }.getOrThrow().title(now = 11))
    }
}
