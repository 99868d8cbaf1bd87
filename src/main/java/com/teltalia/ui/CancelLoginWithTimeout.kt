/*
 * Asks the login client to cancel a request, giving up silently after ten seconds or on any
 * failure.
 */
package com.teltalia.ui

import com.teltalia.sync.TvLoginClient
import com.teltalia.sync.TvLoginRequest
import kotlinx.coroutines.withTimeout

internal suspend fun cancelLoginWithTimeout(
    tvLoginClient: TvLoginClient,
    request: TvLoginRequest,
) {
    runCatching {
        withTimeout(10_000) {
            tvLoginClient.cancel(request)
        }
    }
}
