package com.teltalia.ui

import com.teltalia.data.Repository
import com.teltalia.domain.canAccess
import com.teltalia.domain.preferredActiveSources
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Page supplémentaire du catalogue. */
internal suspend fun AppViewModel.moreCatalogue(initial: UiState) {
    // Jeton capturé tôt : s'il change entre-temps, ce chemin devient inerte et ne
    // touche plus à l'état de la génération suivante.
    val token = initial.catalogueToken
    // Only marks loading and clears the error if no newer catalogue generation has replaced this
    // one.
    _state.update { if (it.catalogueToken != token) it else it.copy(catalogueLoading = true, catalogueError = "") }
    try {
        // Sérialisé avec les rechargements via reloadMutex.
        reloadMutex.withLock {
            val s = _state.value
            // Re-checked once the lock is held: the token or profile may have changed while
            // waiting.
            if (s.catalogueToken != token || s.settings.profile != initial.settings.profile) {
                return@withLock
            }
            val (more, sched) = withContext(Dispatchers.IO) {
                catalogueWithSources(s)
            }
            // The access filter depends on the profile, hidden and unlocked, so a change to any of
            // them during the fetch discards the page.
            _state.update { u ->
                if (
                    u.catalogueToken != token
                    || u.profile.id != s.profile.id
                    || u.hidden != s.hidden
                    || u.unlocked != s.unlocked
                ) return@update u
                // Si le jeu de sources actives a changé depuis que la page a été
                // demandée, les résultats sont potentiellement périmés : ne pas les
                // fusionner dans la bibliothèque actuelle.
                val currentActiveIds = preferredActiveSources(u.sources).map { it.id }.toSet()
                if (currentActiveIds != sched) return@update u
                // Only the first 60 items are merged. Existing media come first, so on a duplicate
                // id the copy already shown is kept.
                val merged = (u.media + more.take(60).filter { sched.contains(it.sourceId) && canAccess(it, u.profile, u.unlocked, u.hidden) })
                    .distinctBy { it.id }
                // The limit grows by the raw page size, before filtering: a limit of 60 with a
                // full page gives 120.
                val effectiveLimit = s.limit + more.take(60).size
                // true ⇒ plus d'éléments reçus que la taille d'une page : il en reste
                // probablement à charger.
                val hasMore = more.size > 60
                u.copy(media = merged, catalogueHasMore = hasMore, limit = effectiveLimit)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation is never reported as an error.
        throw e
    } catch (e: Exception) {
        _state.update { u -> if (u.catalogueToken != token) u else u.copy(catalogueError = Repository.safeError(e)) }
    } finally {
        // Also runs on an early return or a failure, so loading never stays stuck for this
        // generation.
        _state.update { u -> if (u.catalogueToken != token) u else u.copy(catalogueLoading = false) }
    }
}
