package com.teltalia.settings

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToKey
import com.teltalia.KbeApp
import com.teltalia.data.Repository
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.SourceConfig
import com.teltalia.domain.SourceKind
import com.teltalia.ui.AppRule
import java.time.LocalDate
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import stubs.TvmazeServer
import stubs.UpdateServer
import stubs.XtreamPortal

/** J24 notifications, J25 calendars and J26 app update, from MainActivity, against the TVmaze, Xtream and release-host stand-ins. */
@RunWith(RobolectricTestRunner::class)
// With Robolectric's Conscrypt provider first, TLS to the update stand-in fails before HTTP; the JDK's TLS trusts the build's store.
@ConscryptMode(ConscryptMode.Mode.OFF)
class NoticesJobsTest {
    companion object {
        private val today = LocalDate.now()
        private val apk = ByteArray(70_000) { (it * 31).toByte() }
        private lateinit var tvmaze: TvmazeServer
        private lateinit var portal: XtreamPortal
        private lateinit var updates: UpdateServer

        @BeforeClass @JvmStatic fun standIns() {
            val show = TvmazeServer.Show(5, "Les Bureaux", "2015-04-27",
                seasons = listOf(TvmazeServer.Season(1, "2015-04-27"), TvmazeServer.Season(2, today.toString()), TvmazeServer.Season(3, today.plusDays(10).toString())),
                airings = listOf(TvmazeServer.Airing(51, 3, 1, today.plusDays(10).toString())))
            tvmaze = TvmazeServer(listOf(show)).start() as TvmazeServer
            portal = XtreamPortal("u", "p", series = listOf(XtreamPortal.Series(9, "Les Bureaux", "Séries"))).start() as XtreamPortal
            updates = UpdateServer("2.6.0", apk).start()
            System.setProperty("kbe.tvmaze.url", tvmaze.base + "/")
            System.setProperty("kbe.update.url", updates.manifestUrl)
            System.setProperty("kbe.update.host", "127.0.0.1")
        }

        @AfterClass @JvmStatic fun stop() {
            listOf("kbe.tvmaze.url", "kbe.update.url", "kbe.update.host").forEach(System::clearProperty)
            tvmaze.close(); portal.close(); updates.close()
        }
    }

    @get:Rule val app = AppRule()

    /** Adds the Xtream source and follows its series "Les Bureaux" (matched on TVmaze by title). */
    private fun followSeries(): Media {
        app.home()
        val vm = app.vm
        val source = Repository.newSource("Portail", SourceKind.XTREAM, SourceConfig(portal.base, "u", "p"))
        vm.saveSource(source)
        // Not the demo catalogue's series: the demo source steps aside once a real source is added.
        val db = (app.compose.activity.application as KbeApp).database
        app.waitUntil(60) { db.items(MediaKind.SERIES).any { it.sourceId == source.id } }
        val series = db.items(MediaKind.SERIES).single { it.sourceId == source.id }
        val follow = vm.follow(series); app.waitUntil(30) { follow.isCompleted }
        return series
    }

    @Test fun seasonNoticeAndUpdateNoticeAreShownThenRead() {
        followSeries()
        val vm = app.vm
        app.waitUntil(60) { vm.state.value.notifications.isNotEmpty() && vm.state.value.updateUnread }
        assertEquals(listOf(2), vm.state.value.notifications.map { it.season })
        app.clickTag("app-menu"); app.click("Notifications")
        app.await("Mise à jour disponible"); app.await("Saison 2", substring = true)
        assertTrue(app.shows("Version 2.6.0", substring = true))
        // Opening the page marks both read: stored for the profile, and nothing left unread.
        app.waitUntil(20) { vm.state.value.notifications.isEmpty() && !vm.state.value.updateUnread }
        val db = (app.compose.activity.application as KbeApp).database
        assertEquals(setOf("tvmaze:5:season:2"), db.seasonReads(vm.state.value.profile.id).toSet())
    }

    @Test fun followedSeasonsAndThirtyDayCalendarOnHome() {
        followSeries()
        app.clickTag("nav-home")
        app.compose.onNodeWithTag("home-list").performScrollToKey("release-calendar")
        app.await("1 série(s) suivie(s)")
        // The followed series' next season: season 2 premieres today, so it is still announced (J-0), not yet aired;
        // the public 30-day calendar has season 3's first episode in 10 days.
        fun shown(label: String) = app.compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty()
        app.waitUntil(60) { shown("Les Bureaux, Saison 2, sortie $today, J-0") && shown("Les Bureaux, Saison 3 · épisode 1, sortie ${today.plusDays(10)}, J-10") }
        val releases = (app.compose.activity.application as KbeApp).releaseCalendar.state.value.items
        assertEquals(listOf("Les Bureaux"), releases.map { it.title })
    }

    @Test fun updateDownloadIsCheckedThenHandedToTheInstaller() {
        app.home()
        val vm = app.vm
        app.waitUntil(60) { vm.state.value.appUpdate.release?.version == "2.6.0" }
        // Bytes altered on the way: the SHA-256 no longer matches, nothing is kept or installed.
        updates.served = apk.copyOf().also { it[100] = (it[100] + 1).toByte() }
        app.clickTag("app-menu"); app.click("Installer la version 2.6.0")
        app.await("Le téléchargement ou sa vérification a échoué. Réessayez.")
        assertNull(shadowOf(app.compose.activity).nextStartedActivity)
        val file = java.io.File(app.compose.activity.cacheDir, "updates/kbe-2.6.0.apk")
        assertFalse(file.exists())
        // The right bytes: downloaded, checked, then handed to the package installer through the FileProvider.
        updates.served = apk
        app.clickTag("app-menu"); app.click("Installer la version 2.6.0")
        app.waitUntil(30) { file.isFile }
        app.waitUntil(10) { shadowOf(app.compose.activity).peekNextStartedActivity() != null }
        val install = shadowOf(app.compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.teltalia.files/updates/kbe-2.6.0.apk", install.data.toString())
        assertArrayEquals(apk, app.compose.activity.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }
}
