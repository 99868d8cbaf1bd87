/*
 * Tests the rules behind three features directly, without the UI: the release manifest parser, the
 * per-profile settings store and the validation of local backup imports. Each test builds its
 * input in code (manifest JSON, saved settings or backup JSON) and checks what the function
 * returns, what it stores and what it refuses. The backup test also checks that rejected imports
 * leave the database unchanged and that accepted values are clamped.
 */
package com.teltalia.settings

import android.app.Application
import com.teltalia.data.CatalogDb
import com.teltalia.data.Settings
import com.teltalia.data.SettingsStore
import com.teltalia.data.Vault
import com.teltalia.data.parseAndroidRelease
import com.teltalia.domain.Profile
import com.teltalia.domain.SourceFailure
import com.teltalia.sync.LocalTransfer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStub

/** Rules behind J26 (release manifest), J28 (settings keys per profile) and J29 (backup import). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsRulesTest {
    /**
     * 64 lowercase hex characters, the length of a SHA-256 digest written in hex.
     */
    private val sha = "ab".repeat(32)
    /**
     * Builds an android release manifest with one field changed per call; size goes in unquoted,
     * so it is a JSON number and "1.5" makes a fractional one.
     */
    private fun manifest(version: String = "2.6.0", size: String = "1000", hash: String = sha, file: String = "kbe-$version.apk",
                         url: String = "https://storage.example/releases/android/kbe-2.6.0.apk") =
        """{"android":{"version":"$version","size":$size,"sha256":"$hash","filename":"$file","downloadUrl":"$url"}}"""

    /**
     * A manifest is accepted only when its version is newer than the installed one and every field
     * is well formed.
     */
    @Test fun releaseManifestAcceptsOnlyANewerWellFormedReleaseOnTheUpdateHost() {
        // 2.6.0 against installed 2.5.4 is newer, so a release is returned with its parsed
        // version, size and hash.
        val release = parseAndroidRelease(manifest(), "2.5.4")!!
        assertEquals(listOf("2.6.0", 1000L, sha), listOf(release.version, release.size, release.sha256))
        // An equal version returns null instead of throwing: the manifest is valid, there is just
        // nothing to update.
        assertNull(parseAndroidRelease(manifest(version = "2.5.4"), "2.5.4"))
        // Each bad manifest must throw and doubles as the assertion's message: plain http, another
        // host, another path, an uppercase or short hash, a file name without the version, size 0,
        // a fractional size, and no "android" entry.
        listOf(
            manifest(url = "http://storage.example/releases/android/kbe-2.6.0.apk"),
            manifest(url = "https://elsewhere.example/releases/android/kbe-2.6.0.apk"),
            manifest(url = "https://storage.example/other/kbe-2.6.0.apk"),
            manifest(hash = sha.uppercase()), manifest(hash = "ab"),
            manifest(file = "kbe.apk"), manifest(size = "0"), manifest(size = "1.5"),
            """{"androidFireOs5":{}}""",
        ).forEach { bad -> assertThrows(bad, Exception::class.java) { parseAndroidRelease(bad, "2.5.4") } }
    }

    /**
     * Everything but syncHours is stored per profile, under a key prefix that separates whole
     * stores.
     */
    @Test fun settingsAreKeptPerProfileExceptTheSharedSyncHours() = runBlocking {
        val store = SettingsStore(RuntimeEnvironment.getApplication(), "acct_")
        // Saves for "kid": English audio, syncs every 6 hours and 900 cleanup days.
        store.save(Settings(profile = "kid", audioLanguage = "en", syncHours = 6, cleanupDays = 900))
        val main = store.forProfile("main")
        // "main" keeps its own "fr" audio but sees the 6 hours, since syncHours is shared.
        assertEquals(listOf("fr", 6), listOf(main.audioLanguage, main.syncHours))
        // The 900 cleanup days are read back as 365.
        assertEquals(listOf("en", 365), store.forProfile("kid").let { listOf(it.audioLanguage, it.cleanupDays) })
        // A store with another prefix shares nothing and returns the default of 24 hours.
        assertEquals(24, SettingsStore(RuntimeEnvironment.getApplication(), "other_").forProfile("kid").syncHours)
        // After selecting "kid", the store's flow emits that profile's settings.
        store.selectProfile("kid")
        assertEquals("en", store.flow.first().audioLanguage)
    }

    /**
     * Rejected backups leave the database untouched; accepted ones are clamped and merged into
     * existing profiles.
     */
    @Test fun backupImportIsValidatedAndClamped() {
        // Installed before the Vault is built, since the Vault is constructed over the Android key
        // store.
        AndroidKeyStoreStub.install()
        val app = RuntimeEnvironment.getApplication()
        val db = CatalogDb(app, Vault(app), "backup-test.db")
        // An existing child profile, against which the import's child flag is checked.
        db.putProfile(Profile("kid", "Zoé", child = true))
        val transfer = LocalTransfer(db)
        // Wraps one profile object and a settings object in the backup envelope, with the format
        // field open to change.
        fun backup(profile: String, settings: String = "{}", format: String = "kbe-local") =
            """{"format":"$format","version":1,"profiles":[$profile],"settings":$settings}"""
        // Tries to rename the profile, clear its child flag, hide the bare "Horreur" category and
        // set an avatar and theme.
        val kid = """{"id":"kid","name":"Zoé B","child":false,"states":[],"groups":[],"hidden":["Horreur"],"avatar":"preset:2","themeId":"lagoon"}"""

        // Malformed JSON fails as SourceFailure, not as IllegalArgumentException.
        assertThrows(SourceFailure::class.java) { transfer.import("{not json") }
        // Any format other than "kbe-local" is rejected with this exact message.
        assertEquals("Format de sauvegarde incompatible.", assertThrows(IllegalArgumentException::class.java) { transfer.import(backup(kid, format = "other")) }.message)
        // An unknown theme id rejects the whole backup.
        assertThrows(IllegalArgumentException::class.java) { transfer.import(backup(kid.replace("lagoon", "neon"))) }
        // An avatar given as a web address instead of a preset is rejected.
        assertThrows(IllegalArgumentException::class.java) { transfer.import(backup(kid.replace("preset:2", "https://x.example/a.png"))) }
        // After the three rejections the profile still has its old name, so nothing was written.
        assertEquals(listOf("Zoé"), db.profiles().filter { it.id == "kid" }.map { it.name })

        // Imports the settings along with the profile; the settings come back to the caller.
        val settings = transfer.import(backup(kid, """{"profile":"kid","syncHours":3,"textScale":2.0,"audioLanguage":"en"}"""))
        // The result is for "main" although the backup names "kid", 3 hours becomes 0, a text
        // scale of 2.0 is cut to 1.3, and "en" passes unchanged.
        assertEquals(listOf("main", 0, 1.3f, "en"), listOf(settings.profile, settings.syncHours, settings.textScale, settings.audioLanguage))
        // An existing profile keeps its child flag; a bare hidden category is hidden for live, films and series.
        assertEquals(listOf("Zoé B", true, "preset:2"), db.profiles().first { it.id == "kid" }.let { listOf(it.name, it.child, it.avatar) })
        // The single hidden entry "Horreur" becomes one key per kind, in the form KIND::category.
        assertEquals(setOf("LIVE::Horreur", "MOVIE::Horreur", "SERIES::Horreur"), db.hidden("kid"))
    }
}
