/*
 * Signs the user out locally, then starts a server-side logout on the app's persistence scope
 * without waiting for it, and restarts the account panel.
 */
package com.teltalia.ui

import android.content.Context
import com.teltalia.CloudWorkspace
import com.teltalia.KbeApp
import com.teltalia.sync.CloudAccounts
import kotlinx.coroutines.launch

internal suspend fun accountPanelLogout(
    accounts: CloudAccounts,
    app: KbeApp,
    context: Context,
    originalWorkspace: CloudWorkspace
) {
    // The local logout runs first; its result is passed to the server call only when it is not
    // null.
    val old = accounts.logout()
    // Server-side logout is best effort; failures are ignored
    if (old != null) app.persistenceScope.launch { try { accounts.api.logout(old) } catch (e: Exception) { } }
    // The restart does not wait for the launched server logout to finish.
    restartAccountPanel(context, originalWorkspace)
}
