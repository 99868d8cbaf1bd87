/*
 * Checks that a cold start reaches home, with its customisation entry and without the
 * collection-loading text, within 30 s, and that exactly one unique work named kbe-refresh exists
 * afterwards.
 */
package com.teltalia

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startSeedsTheDemoAndShowsHome() {
        val activity = AppHarness.launch().get()
        // Requiring the loading text to be gone means the home labels alone are not enough to
        // pass.
        val shown = AppHarness.waitUntil {
            AppHarness.screenTexts(activity).let { it.containsAll(listOf("Accueil", "Personnaliser l’accueil")) && "Chargement de votre collection" !in it }
        }
        assertTrue(shown)
        val work = WorkManager.getInstance(ApplicationProvider.getApplicationContext()).getWorkInfosForUniqueWork("kbe-refresh").get()
        assertEquals(1, work.size)
    }
}
