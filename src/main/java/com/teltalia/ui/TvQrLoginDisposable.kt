/*
 * The cleanup result of a DisposableEffect for a QR login request. It zeroes the pending request's
 * link key in place, then cancels that request on the app's persistence scope.
 */
package com.teltalia.ui

import androidx.compose.runtime.DisposableEffectResult
import com.teltalia.KbeApp
import com.teltalia.sync.TvLoginClient
import com.teltalia.sync.TvLoginRequest
import kotlinx.coroutines.launch

internal class TvQrLoginDisposable(
    private val current: TvLoginRequest?,
    private val app: KbeApp,
    private val client: TvLoginClient,
) : androidx.compose.runtime.DisposableEffectResult {
    /**
     * Does nothing when no request was pending.
     */
    override fun dispose() {
        // Wipe the pending request's link key, then finish it off in the background.
        if (current != null) {
            current.link.key.fill(0)
            app.persistenceScope.launch {
               cancelLoginWithTimeout(client, current)
            }
        }
    }
}
