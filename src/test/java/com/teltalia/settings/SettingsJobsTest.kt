/*
 * Drives the running app through its menu and Compose screens to check profiles, settings and
 * local backup, reading results back from the view model's state, the settings store, WorkManager
 * and the database. Each step waits by polling with until rather than sleeping, because screens
 * and the view model update asynchronously while the looper turns. The small helpers build on one
 * another: tap waits for a node and then clicks it, menu opens the app menu before choosing an
 * item, and tile scrolls the profile chooser before returning its matcher. The first test is one
 * long scenario in which each step relies on the profiles, PINs and groups made by the steps
 * before it.
 */
package com.teltalia.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.teltalia.KbeApp
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.ui.AppRule
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** J27 profiles, J28 settings and J29 local backup, from MainActivity's menu. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * One AppRule per test gives the Compose rule, the activity, the view model and the waiting
     * and clicking helpers used below.
     */
    @get:Rule val app = AppRule()

    /**
     * Finds the editable field by its label text and types into it, adding to whatever the field
     * already holds.
     */
    private fun input(label: String, value: String) = app.compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
    /**
     * Polls check through AppRule until it holds; a condition that never becomes true fails the
     * test when the wait runs out.
     */
    private fun until(check: () -> Boolean) = app.waitUntil(60, check)
    /** Runs [block] on the main thread's coroutines (as the screens do) while the looper turns, until it is done. */
    private fun await(block: suspend () -> Unit) { val job = MainScope().launch { block() }; until { job.isCompleted } }
    /**
     * Waits for at least one matching node, then fires the first one's click action directly
     * through semantics instead of injecting a touch.
     */
    private fun tap(node: SemanticsMatcher) { until { app.compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }; app.compose.onAllNodes(node).onFirst().performSemanticsAction(SemanticsActions.OnClick) }
    /**
     * True as soon as any node carries the tag; an empty match counts as not shown instead of
     * throwing.
     */
    private fun tagShown(tag: String) = app.compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    /**
     * Menu items only exist once the menu is open, so the item's tag is awaited before it is
     * clicked.
     */
    private fun menu(tag: String) { app.clickTag("app-menu"); until { tagShown(tag) }; app.clickTag(tag) }
    /**
     * Scrolls the settings list until a node with that text is composed; items further down the
     * list are not in the tree until then.
     */
    private fun settingsItem(text: String) = app.compose.onNodeWithTag("settings-list").performScrollToNode(hasText(text))
    /**
     * Opening settings is complete only once "settings-list" is present, which settingsItem needs.
     */
    private fun openSettings() { menu("app-menu-settings"); until { tagShown("settings-list") } }
    /** A profile tile by its spoken label, scrolled into the chooser's list. */
    private fun tile(label: String) = hasContentDescription(label).also { until { tagShown("profiles-list") }; app.compose.onNodeWithTag("profiles-list").performScrollToNode(it) }
    /**
     * Opens the "Nouveau profil" form from the chooser and creates a profile: a child profile is
     * marked with "Enfant" and gets no PIN, while any other profile receives the pin argument
     * instead.
     */
    private fun add(name: String, child: Boolean, pin: String = "") {
        app.compose.onNodeWithTag("profiles-list").performScrollToNode(hasText("Ajouter")); app.click("Ajouter"); app.await("Nouveau profil")
        input("Nom", name); if (child) app.click("Enfant") else input("Code PIN (facultatif)", pin); app.click("Créer")
    }
    /**
     * Enters a wrong PIN first and waits for the refusal, then the right one; success is not
     * awaited here, so callers check the active profile afterwards.
     */
    private fun pin(title: String, wrong: String, right: String) {
        app.await(title); input("Code PIN", wrong); app.click("Valider"); app.await("Code PIN incorrect.")
        input("Code PIN", right); app.click("Valider")
    }

    /**
     * One scenario whose steps depend on each other: Max's PIN 2468 and the main PIN 1357 set
     * early are the ones later prompts expect.
     */
    @Test fun profilesCreateEditSwitchWithPinsChildHiddenCategoriesAndGroups() {
        app.home()
        val vm = app.vm
        // Reads the view model's current profiles, returning null until a profile with exactly
        // that name exists.
        fun named(name: String) = vm.state.value.profiles.firstOrNull { it.name == name }
        menu("app-menu-profiles"); app.await("Qui regarde ?"); app.click("Gérer les profils")
        add("Max", child = false, pin = "2468")
        // Creation is confirmed from the state, not the screen, so the next form is only opened
        // once Max is stored.
        until { named("Max") != null }
        // A child profile waits for the main profile's PIN.
        add("Zoé", child = true)
        // The first child attempt is refused because the main profile has no PIN yet; nothing is
        // created.
        app.await("Protégez d’abord le profil Principal avec un PIN.")
        // The main PIN is set through the view model and joined, so the retry below runs only
        // after the PIN is stored.
        await { vm.setPin("1357").join() }
        add("Zoé", child = true)
        until { named("Zoé")?.child == true }

        // Name (trimmed) and theme in the editor, then an avatar from the presets.
        tap(tile("Modifier Max")); app.await("Personnaliser Max")
        // The name is entered with surrounding spaces; the check below expects "Max L", so saving
        // trims it.
        app.compose.onNodeWithTag("profile-name").performTextReplacement("  Max L "); app.clickTag("theme-lagoon"); app.clickTag("profile-save")
        // Both the trimmed name and the "lagoon" theme must be saved before the profile is looked
        // up by its new name.
        until { named("Max L")?.themeId == "lagoon" }
        tap(hasText("Avatar") and hasParent(tile("Modifier Max L"))); app.await("Avatar de Max L")
        // Selects the clickable nodes in the avatar dialog whose parent scrolls and is not the
        // profiles list, that is the preset grid, and clicks the one at index 3.
        app.compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()) and hasParent(hasScrollAction() and !hasTestTag("profiles-list")))[3]
            .performSemanticsAction(SemanticsActions.OnClick)
        // The fourth preset node clicked above is stored as "preset:3".
        until { named("Max L")?.avatar == "preset:3" }
        app.click("Terminer")

        // A protected profile asks its PIN; a wrong one is refused.
        val max = named("Max L")!!
        // Choosing Max L asks for his PIN; 1111 is refused and 2468 is accepted.
        tap(tile("Choisir Max L")); pin("Code PIN de Max L", "1111", "2468")
        // Compared with the id captured above, since the name is unchanged but the state object is
        // read afresh.
        until { vm.state.value.profile.id == max.id }

        // A category toggled in this profile's editor leaves its lists and chips, and comes back.
        app.clickTag("nav-movies"); app.await("5 résultats")
        // Opens Max L's editor, toggles "Explorations" inside the dialog, leaves with "Annuler"
        // and "Terminer" and chooses Max L again; the count checks show the toggle holds even
        // though the editor is cancelled.
        fun toggleExplorations() {
            menu("app-menu-profiles"); app.click("Gérer les profils"); tap(tile("Modifier Max L"))
            tap(hasText("Explorations") and hasAnyAncestor(isDialog())); app.click("Annuler"); app.click("Terminer"); tap(tile("Choisir Max L"))
        }
        // Only clickable nodes outside dialogs count, so the category entry in the profile editor
        // is not taken for a filter chip.
        fun chip(name: String) = app.compose.onAllNodes(hasText(name) and hasClickAction() and !hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
        // Hiding the category drops the films from 5 to 2 results; once the filter chips are drawn
        // ("Créations" present), "Explorations" must be missing.
        toggleExplorations(); app.await("2 résultats"); app.clickTag("library-filters-toggle"); until { chip("Créations") }; assertFalse(chip("Explorations"))
        // The second toggle brings back all 5 results and the "Explorations" chip.
        toggleExplorations(); app.await("5 résultats"); until { chip("Explorations") }

        // A group made from a channel in Live TV's preview (played, then fullscreen left by the remote's key);
        // a second channel joins it, leaves and joins again.
        app.clickTag("nav-live"); app.click("Toutes les chaînes"); until { vm.state.value.liveChannels.size == 5 }
        // Takes the first two of the five channels, in the order the state lists them.
        val (studio, lumieres) = vm.state.value.liveChannels
        // Opens a channel's preview, waits for its controls, sends the "fullscreen" remote command
        // and waits until the "Plein écran" control is back.
        fun preview(channel: Media) { app.clickTag("live-channel-${channel.id}"); app.await("Suivant"); app.compose.activity.remoteControls!!("fullscreen", null); app.await("Plein écran") }
        // One list of media ids per group, in the order the state holds the groups.
        fun members() = vm.state.value.groups.map { it.mediaIds }
        // The group is created from the first channel's preview, so it starts with that channel
        // alone.
        preview(studio); app.click("Nouveau groupe"); app.await("Créer"); input("Nom", "Soirée"); app.click("Créer")
        until { members() == listOf(listOf(studio.id)) }
        // Previewing the second channel makes "Soirée" act on it in the following clicks.
        preview(lumieres)
        // Each click on the last "Soirée" toggles the second channel's membership: added (two
        // ids), removed (one) and added again, each state awaited before the next click.
        listOf(listOf(studio.id, lumieres.id), listOf(studio.id), listOf(studio.id, lumieres.id)).forEach { ids ->
            app.compose.onAllNodes(hasText("Soirée") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick); until { members() == listOf(ids) }
        }

        // Réglages' group dialog lists the channels by title and moves them with ↑ / ↓; Live TV follows.
        openSettings(); settingsItem("Soirée  ·  2 fiche(s)"); app.click("Soirée  ·  2 fiche(s)")
        // Reads the visible text of each channel title inside the dialog, in tree order, which is
        // the order the dialog shows.
        fun titles() = app.compose.onAllNodes(hasAnyAncestor(isDialog()) and (hasText(studio.title) or hasText(lumieres.title))).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
        // The dialog first lists the channels in the order they joined the group.
        until { titles() == listOf(studio.title, lumieres.title) }
        // Each step names the arrow, which of that arrow's nodes to click and the expected order:
        // the first ↓ gives lumieres, studio; the second ↑ then moves studio back up; the first ↓
        // again gives lumieres, studio.
        listOf(Triple("↓", 0, listOf(lumieres, studio)), Triple("↑", 1, listOf(studio, lumieres)), Triple("↓", 0, listOf(lumieres, studio))).forEach { (arrow, index, order) ->
            app.compose.onAllNodes(hasText(arrow) and hasAnyAncestor(isDialog()))[index].performSemanticsAction(SemanticsActions.OnClick)
            until { titles() == order.map { it.title } }
        }
        // Closes the group dialog before going back to Live TV.
        app.click("Fermer")
        // Live TV's group filter lists the channels in the order set in the dialog.
        app.clickTag("nav-live"); app.click("Soirée"); until { vm.state.value.liveChannels.map { it.id } == listOf(lumieres.id, studio.id) }
        // Leaving Max L for Principal asks for the main PIN: Max's 2468 is refused and 1357
        // accepted.
        menu("app-menu-profiles"); tap(tile("Choisir Principal")); pin("Code PIN de Principal", "2468", "1357")
        // "main" is the id of the Principal profile.
        until { vm.state.value.profile.id == "main" }
        // Hidden categories and groups were made under Max L, so the main profile sees none of
        // them.
        assertTrue(vm.state.value.hidden.isEmpty() && vm.state.value.groups.isEmpty())

        // A child profile: no sources for it, left only with the main PIN.
        menu("app-menu-profiles"); tap(tile("Choisir Zoé"))
        // No PIN is entered on the way into the child profile; the state's child flag confirms the
        // switch.
        until { vm.state.value.profile.child }
        // The menu is opened by hand so that it stays open while the missing sources entry is
        // checked.
        app.clickTag("app-menu"); until { tagShown("app-menu-profiles") }; assertFalse(tagShown("app-menu-sources"))
        // Leaving the child profile asks for the main profile's PIN under its own title; 2468 is
        // refused.
        app.clickTag("app-menu-profiles"); tap(tile("Choisir Principal")); pin("Code PIN du profil Principal", "2468", "1357")
        until { vm.state.value.profile.id == "main" }
    }

    /**
     * Checks that settings reach the store, WorkManager and the database, and the parental lock's
     * states.
     */
    @Test fun settingsSavedAndAppliedParentalPinAndGuideCleared() {
        app.home()
        val vm = app.vm
        val context = ApplicationProvider.getApplicationContext<KbeApp>()
        // Blocks on the future for the unique work "kbe-refresh", which the sync hours schedule.
        fun refresh() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("kbe-refresh").get()
        openSettings()

        // Sync hours: saved and RefreshWorker rescheduled; "never" cancels it.
        settingsItem("Toutes les 12 h"); app.click("Toutes les 12 h")
        // The chosen interval is saved in the view model's settings first.
        until { vm.state.value.settings.syncHours == 12 }
        // Rescheduling is confirmed by an enqueued periodic request repeating every 12 hours (43
        // 200 000 ms).
        until { refresh().any { it.state == WorkInfo.State.ENQUEUED && it.periodicityInfo?.repeatIntervalMillis == TimeUnit.HOURS.toMillis(12) } }
        // "Jamais" stores 0 sync hours.
        app.click("Jamais")
        // all is also true for an empty list, so no remaining refresh work passes as well as
        // cancelled work.
        until { vm.state.value.settings.syncHours == 0 && refresh().all { it.state == WorkInfo.State.CANCELLED } }
        // A player preference ("Préférer la VF", the first toggle), saved for this profile.
        settingsItem("Préférer la VF"); app.click("Activé")
        // Reads the main profile's saved preference from the workspace's settings store inside
        // runBlocking, so the check covers what was stored and not only what is on screen.
        until { runBlocking { context.workspace.settings.forProfile("main").audioLanguage } == "" }

        // Parental PIN: created, a wrong PIN refused, unlocked with the right one, locked again.
        settingsItem("Créer un code PIN"); app.click("Créer un code PIN")
        // Creating a PIN sets it on the current profile, checked through its non-empty hash.
        input("Code PIN", "1357"); app.click("Valider")
        until { vm.state.value.profile.pinHash.isNotEmpty() }
        // Unlocking with 0000 must fail with the message below.
        settingsItem("Déverrouiller"); app.click("Déverrouiller"); input("Code PIN", "0000"); app.click("Valider")
        app.await("Code PIN incorrect ou profil enfant verrouillé.")
        // A refused PIN leaves the state locked.
        assertFalse(vm.state.value.unlocked)
        // The second attempt uses the PIN created above.
        app.click("Déverrouiller"); input("Code PIN", "1357"); app.click("Valider")
        until { vm.state.value.unlocked }
        // Locking again is checked from the state's unlocked flag.
        app.click("Verrouiller")
        until { !vm.state.value.unlocked }

        // Clear guide data.
        fun programmes() = context.database.readableDatabase.rawQuery("SELECT COUNT(*) FROM programmes", null).use { it.moveToFirst(); it.getInt(0) }
        // The guide table must hold rows first, otherwise the clear below would prove nothing.
        assertTrue(programmes() > 0)
        // The first click opens a confirmation and "Nettoyer" confirms it.
        settingsItem("Nettoyer la programmation"); app.click("Nettoyer la programmation"); app.click("Nettoyer")
        app.await("Cache du guide nettoyé.")
        // Counted again right after the message is shown, so the clearing is done by then.
        assertEquals(0, programmes())
    }

    /**
     * Exports local data to a JSON file through the system picker, loses a group, then imports the
     * file and checks the group and the playback position come back.
     */
    @Test fun backupExportedToJsonFileAndImportedBack() {
        app.home()
        val vm = app.vm
        val activity = app.compose.activity
        // Takes the first movie in the catalogue to carry the progress and the group.
        val film = vm.state.value.media.first { it.kind == MediaKind.MOVIE }
        // Records 20 000 ms watched out of 60 000 and puts the film in group "Soirée", joining
        // each call before the export runs.
        await { vm.progress(film, 20_000, 60_000).join(); vm.group("Soirée", film).join() }
        // Clicks the setting's button, polls for the activity-for-result request that it starts,
        // and answers it with RESULT_OK and the file's Uri, as a picker would.
        fun pick(button: String, file: File) {
            settingsItem(button); app.click(button)
            // Captured by the polling lambda, which stores the request once one has been started.
            var request: ShadowActivity.IntentForResult? = null
            // nextStartedActivityForResult returns null until the button has launched its request.
            until { request = shadowOf(activity).nextStartedActivityForResult; request != null }
            shadowOf(activity).receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        openSettings()
        // A file in the app's own files directory, used both as export target and import source.
        val backup = File(activity.filesDir, "media-backup.json")
        pick("Exporter les données locales", backup)
        app.await("Données locales exportées.")
        // The export is recognised by its "kbe-local" format field, the same marker the importer
        // checks in SettingsRulesTest.
        assertTrue(backup.readText().contains("\"format\":\"kbe-local\""))

        // Lost locally, then restored from the file.
        await { vm.deleteGroup(vm.state.value.groups.single()).join() }
        // The deletion is joined and awaited in the state, so the import below has something to
        // restore.
        until { vm.state.value.groups.isEmpty() }
        pick("Importer un backup", backup)
        // The message notes that sources are not part of the restore.
        app.await("Sauvegarde restaurée. Les sources doivent être configurées séparément.")
        // The group returns by name.
        until { vm.state.value.groups.map { it.name } == listOf("Soirée") }
        // The position saved before the export is restored for the same film id.
        assertEquals(20_000L, vm.state.value.states[film.id]?.positionMs)
    }
}
