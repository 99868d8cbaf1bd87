package com.teltalia.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

internal class FocusRegistrationDisposable(
    private val navigator: ProgrammeCardFocus,
    private val key: GuideFocusTarget,
    private val requester: FocusRequester,
) : DisposableEffectResult {
    /**
     * Another requester may already hold this key by dispose time; removing it would drop that
     * registration.
     */
    override fun dispose() {
        // Only unregister if the entry still points to this requester
        if (navigator.nodes[key] === requester) navigator.nodes.remove(key)
    }
}
