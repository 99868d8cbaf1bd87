package com.teltalia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.teltalia.domain.Media
import com.teltalia.domain.MediaKind
import com.teltalia.domain.SourceFailure
import com.teltalia.domain.Suggestion
import com.teltalia.domain.YouTubeTrailer
import com.teltalia.domain.canAccess
import com.teltalia.domain.preferredActiveSources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private var suggestionJob: Job? = null

    private fun updateSuggestions() {
        // Cancelling the previous job means that, of several calls within one second, only the
        // last one computes suggestions.
        suggestionJob?.cancel()
        suggestionJob = viewModelScope.launch {
            delay(1000) // Débounce des demandes rapprochées
            val initial = _state.value
            // Nothing is computed until the state is ready.
            if (!initial.ready) return@launch
            val computed = suggestionsFor(initial, null)
            // The profile, unlock state or hidden set may change while suggestions are computed;
            // if so, the stale result is dropped. Otherwise it is filtered against the current
            // access rules.
            _state.update { current ->
                if (initial.profile.id != current.profile.id || initial.unlocked != current.unlocked || initial.hidden != current.hidden) {
                    current
                } else {
                    current.copy(suggestions = computed.filter { canAccess(it.media, current.profile, current.unlocked, current.hidden) })
                }
            }
        }
    }

    private suspend fun suggestionsFor(ui: UiState, context: Media?): List<Suggestion> = withContext(Dispatchers.IO) {
        suggestionsForBlock(ui, repo, context)
    }

    suspend fun related(m: Media): List<Suggestion> {
        requireAccess(m)
        val ui = _state.value
        val states = withContext(Dispatchers.IO) { repo.db.states(ui.profile.id) }
        // The stored copy is preferred; the passed media is used if the database no longer has it.
        val baseMedia = withContext(Dispatchers.IO) { repo.db.media(m.id) ?: m }
        val activeUi = ui.copy(watchStates = states)
        // At most 8 related suggestions are returned.
        return suggestionsFor(activeUi, baseMedia).take(8)
    }

    fun refreshMetadata(): Job = task {
        val started = withContext(Dispatchers.IO) { repo.refreshIfDue() }
        message(
            if (started) {
                "Enrichissement des acteurs et bandes-annonces demandé. Les données disponibles sont indexées progressivement."
            } else {
                "L’enrichissement des fiches est temporairement indisponible. Votre catalogue reste accessible ; réessayez plus tard."
            }
        )
    }

    suspend fun associateTrailer(
        m: Media,
        link: String,
    ): Media =
        withContext(Dispatchers.IO) {
            requireAccess(m)
            require(!_state.value.profile.child) { "Les bandes-annonces YouTube sont réservées aux profils adultes." }
            val id = YouTubeTrailer.videoId(link) ?: throw SourceFailure("Lien YouTube invalide.")
            repo.db.setTrailer(m, id)
            // The media is re-read so the result carries the new trailer. It fails if the entry
            // was deleted meanwhile.
            repo.db.media(m.id) ?: throw SourceFailure("Contenu supprimé.")
        }

    fun liveQueue(items: List<Media>) {
        val ui = _state.value
        val enabled = preferredActiveSources(ui.sources).map { it.id }.toSet()

        // Mémorise la file live accessible et active.
        val queue =
            items.filter {
                it.kind == MediaKind.LIVE &&
                    it.sourceId in enabled &&
                    canAccess(it, ui.profile, ui.unlocked, ui.hidden)
            }
        // An equal queue keeps the current state object unchanged.
        _state.update {
            if (it.liveQueue == queue) {
                it
            } else {
                it.copy(liveQueue = queue)
            }
        }
    }

    fun message(value: String) =
        _state.update { it.copy(message = value) }

    fun clearMessage() {
        message("")
    }

}
