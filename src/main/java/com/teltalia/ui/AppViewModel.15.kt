package com.teltalia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.teltalia.CloudWorkspace
import com.teltalia.data.SettingsStore
import com.teltalia.domain.Media
import com.teltalia.domain.PersonalGroup
import com.teltalia.sync.LocalTransfer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SettingsStore(application)
    private val workspace = CloudWorkspace(application, store)
    private val _state = MutableStateFlow(UiState())

    fun moveGroup(g: PersonalGroup, m: Media, delta: Int) = task {
        withContext(Dispatchers.IO) {
            val items = g.items.sortedBy { it.ordering }.toMutableList()
            val i = items.indexOfFirst { it.mediaKey == m.key }
            val j = i + delta
            // A key not in the group or a move past either end changes nothing, but the group is
            // still reloaded.
            if (i >= 0 && j in items.indices) {
                val x = items.removeAt(i)
                // After removeAt the list is one shorter, so both branches insert at j. Example:
                // [a,b,c] moving a by +1 gives [b,a,c].
                items.add(if (delta < 0) j else i + delta.coerceAtMost(items.size - i), x)
                repo.reorderMediaGroup(g.id, items.map { it.mediaKey })
            }
        }
        reload()
    }

    fun deleteGroup(g: PersonalGroup) =
        task { withContext(Dispatchers.IO) { repo.deleteMediaGroup(g.id) }; reload() }

    // Child profiles may not export a backup.
    suspend fun export(): String = withContext(Dispatchers.IO) {
        // require throws IllegalArgumentException for a child profile before any data is read.
        require(!_state.value.profile.child); LocalTransfer(repo.db).export(_state.value.settings)
    }

    // Restores the settings only; sources have to be configured again.
    fun import(json: String) = task("Restauration locale") {
        require(!_state.value.profile.child)
        val imported = withContext(Dispatchers.IO) { LocalTransfer(repo.db).importedSettings(json) }
        // Save comes before reload so the reloaded state shows the imported settings.
        store.save(imported); reload(); message("Sauvegarde restaurée. Les sources doivent être configurées séparément.")
    }

    fun clearEpg() = task { withContext(Dispatchers.IO) { repo.clearEpgCache() }; message("Cache du guide nettoyé.") }

    override fun onCleared() {
        workspace.loop?.stop()
        super.onCleared()
    }
}
