/*
 * Computes catalogue facets from the filter, profile and unlocked values of the UiState given at
 * construction, not from the model's live state.
 */
package com.teltalia.ui

import com.teltalia.domain.CatalogueFacets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class FacetsLoader(
    private val model: AppViewModel,
    private val initial: UiState,
) : suspend (CoroutineScope) -> CatalogueFacets {
    override suspend fun invoke(scope: CoroutineScope): CatalogueFacets {
        // Captured once so that each callback call checks this coroutine's Job.
        val coroutineContext = currentCoroutineContext()
        // The callback lets the facet computation stop once this coroutine is cancelled.
        return model.repo.db.catalogue.facets(initial.filter, initial.profile, initial.unlocked) {
            coroutineContext.ensureActive()
        }
    }
}
