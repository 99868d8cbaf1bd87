/*
 * Binds one workspace id to its catalogue database, repository, settings, followed-calendar file,
 * source restorer and cloud sync. The database, repository, followed calendar and restorer are
 * built lazily on first use, and settings changes reach the journal only once it exists.
 * prepareCloud must run before cloud sync starts: it builds the journal and loop only when the
 * signed-in owner matches this workspace. The guest workspace only restores sources, and only when
 * nobody is signed in. One stored onCloudChange callback serves the restorer, the loop and
 * restoreSources.
 */
package com.teltalia

import com.teltalia.data.CatalogDb
import com.teltalia.data.FollowedCalendarRepository
import com.teltalia.data.Repository
import com.teltalia.data.SettingsStore
import com.teltalia.data.SourceImportState
import com.teltalia.data.SourceRestorer
import com.teltalia.sync.CloudJournal
import com.teltalia.sync.CloudLoop
import com.teltalia.sync.WorkspaceFiles
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CloudWorkspace(
    val app: KbeApp,
    val files: WorkspaceFiles,
) {
    val database by lazy { CatalogDb(app, app.secretStore(), files.database) }
    val repository by lazy {
        Repository(app, database)
    }
    /**
     * Until prepareCloud creates the journal, settings snapshots are not recorded anywhere.
     */
    val settings = SettingsStore(app, files.preferences) { snapshot ->
        journal?.recordSettings(snapshot)
    }
    val followedCalendar by lazy {
        FollowedCalendarRepository(
            // Without a preferences file the shared followed-seasons file is used.
            File(
                app.filesDir,
                if (files.preferences.isBlank()) "followed-seasons-v1.json" else "followed-${files.id}.json",
            ),
            enrich = { item -> repository.metadata(item) },
        )
    }
    private val restorer by lazy {
        SourceRestorer(
            scope = app.persistenceScope,
            sources = { database.sources() },
            hasCatalogue = database::hasSourceCatalogue,
            authorized = {
                app.accounts.owner == files.id || (files.id == "guest" && app.accounts.owner == null)
            },
            importCatalogue = { source, progress -> repository.sync(source, true, progress) },
            changed = {
                journal?.retryPending()
                journal?.applyPreferences()
                if (app.accounts.owner == files.id || (files.id == "guest" && app.accounts.owner == null)) {
                    // getValue throws if the status map lacks either key, and each value must be a
                    // Number.
                    journal?.status()?.let { status ->
                        app.accounts.updateCounts(
                            files.id,
                            (status.getValue("pending") as Number).toLong(),
                            (status.getValue("unresolved") as Number).toLong(),
                        )
                    }
                    onCloudChange()
                }
            },
        )
    }
    val sourceImports: StateFlow<Map<String, SourceImportState>>
        get() = restorer.state
    /**
     * Volatile because prepareCloud writes it under the lock while restorer and settings callbacks
     * read it from other coroutines.
     */
    @Volatile private var journal: CloudJournal? = null
    var loop: CloudLoop? = null
        private set
    private val prepareLock = Mutex()
    @Volatile private var onCloudChange: suspend () -> Unit = {}

    fun retryCloudPending(): Boolean = journal?.retryPending() ?: false

    fun stopCloud() {
        loop?.stop()
        restorer.stop()
    }

    fun synchronizeNow() {
        restorer.start(force = true)
        // With no loop yet, preparation runs first in the background. For a non-owner it leaves
        // loop null, so the second start does nothing.
        loop?.start(immediate = true) ?: app.persistenceScope.launch {
            prepareCloud(onCloudChange)
            loop?.start(immediate = true)
        }
    }

    suspend fun restoreSources(onChange: suspend () -> Unit) {
        // Stored so the restorer's changed callback and later syncs call this callback.
        onCloudChange = onChange
        restorer.restore(force = true)
    }

    /**
     * The mutex keeps overlapping calls from building two journals or two loops.
     */
    suspend fun prepareCloud(onChange: suspend () -> Unit): Unit = prepareLock.withLock {
        onCloudChange = onChange
        if (files.id == "guest") {
            if (app.accounts.owner == null) restorer.start()
            return@withLock
        }
        // Any other signed-in owner, or nobody, gets no journal or loop for this workspace.
        if (app.accounts.owner != files.id) return@withLock
        app.accounts.update(
            app.accounts.status.value.copy(
                sourcesUnlocked = app.accounts.sourceKey(files.id) != null,
            )
        )
        // When this is true, every profile's current settings are recorded into the journal, and
        // the account is then marked seeded.
        val explicitExistingData = app.accounts.seedExisting(files.id)
        val currentJournal = journal ?: CloudJournal(
            database,
            settings,
            seedExisting = explicitExistingData,
            ownerId = files.id,
            sourceKey = { app.accounts.sourceKey(files.id) },
        ).also { journal = it }
        if (explicitExistingData) {
            database.profiles().forEach { profile ->
                currentJournal.recordSettings(settings.forProfile(profile.id))
            }
            app.accounts.seeded(files.id)
        }
        restorer.start()
        // The loop is created once, and access is refreshed only on that first creation.
        if (loop == null) {
            loop = CloudLoop(app.accounts, currentJournal, files.id, app.persistenceScope, onChange = { onCloudChange() })
            app.persistenceScope.launch { app.accounts.refreshAccess() }
        }
        // Reassigned on every call so that the restorer restarts after each completed sync.
        loop?.afterSync = { restorer.start() }
        loop?.start()
    }
}
