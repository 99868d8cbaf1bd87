package com.teltalia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.teltalia.data.AvatarStore
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.PersonalGroup
import com.teltalia.domain.categoryHidden
import com.teltalia.domain.categoryKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import android.net.Uri

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val store = LibraryStore(application)
    private val _state = MutableStateFlow(UiState())
    val state = _state.asStateFlow()

    suspend fun readAvatar(uri: Uri?) = withContext(Dispatchers.IO) { AvatarStore.import_(getApplication(), uri) }

    fun setPin(pin: String) = task {
        val p = state.value.profile
        // Child profiles cannot set a PIN; the call is dropped without a message.
        if (p.child) return@task
        // Once a PIN exists, changing it needs an unlocked session; a first PIN can be set while
        // locked.
        if (p.pinHash.isNotEmpty() && !state.value.unlocked) return@task message("Déverrouillez la session avant de modifier le PIN.")
        val (h, s) = withContext(Dispatchers.Default) { PinSecurity.compute(pin) }
        updateProfile(p.id) { it.copy(pinHash = h, pinSalt = s) }
        // A new PIN ends the unlocked session: channels are cleared and the source falls back to
        // the built-in list.
        _state.update { it.copy(unlocked = false, channels = emptyList(), selectedSource = "builtin:french-channels") }
        reload()
    }
    fun unlock(pin: String) = task {
        val p = state.value.profile
        val ok = withContext(Dispatchers.Default) { PinSecurity.check(pin, p) }
        // A child profile never unlocks, even with the right PIN.
        if (p.child || !ok) return@task message("Code PIN incorrect ou profil enfant verrouillé.")
        _state.update { it.copy(unlocked = true) }
        reload()
    }

    fun lock() = task {
        // Same reset as after setting a PIN.
        _state.update { it.copy(unlocked = false, channels = emptyList(), selectedSource = "builtin:french-channels") }
        reload()
    }
    // Toggles the category: a hidden one becomes visible again, a visible one gets hidden.
    fun hide(kind: MediaKind, category: String) = setCategoriesVisible(kind, listOf(category), categoryHidden(_state.value.hidden, kind, category))

    fun setCategoriesVisible(kind: MediaKind, categories: List<String>, visible: Boolean) = task {
        val profileId = state.value.profile.id; val keys = categories.map { categoryKey(kind, it) }.toSet()
        // Hidden keys change in state before the store writes, so the screen reflects the choice
        // at once.
        _state.update { it.copy(hidden = if (visible) it.hidden - keys else it.hidden + keys) }
        withContext(Dispatchers.IO) { categories.forEach { store.setCategoryHidden(kind, profileId, it, !visible) } }
        reload()
    }

    fun group(name: String, media: Media? = null) = task { withContext(Dispatchers.IO) { store.savePersonalGroup(name, media) }; reload() }

    fun groupMember(g: PersonalGroup, m: Media) = task { withContext(Dispatchers.IO) { store.savePersonalGroupMember(g, m) }; reload() }
}
