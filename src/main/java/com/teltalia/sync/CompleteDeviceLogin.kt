/*
 * Finishes a device login in four steps. It verifies the token hash, checks the session belongs to
 * expectedOwner, initializes it, and requires the server's source vault key id to match the
 * 32-byte root. After a last cancellation check, the key and the login are stored in one
 * non-cancellable block, so one is never saved without the other.
 */
package com.teltalia.sync

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun CloudAccounts.completeDeviceLogin(root: ByteArray, tokenHash: String, expectedOwner: String) {
    require(root.size == 32)
    val session = api.verifyDeviceToken(tokenHash)
    require(session.ownerId == expectedOwner) { "L’autorisation ne correspond pas à ce compte." }
    val initialized = api.initialize(session)
    val serverVault = initialized.asJsonObject.getAsJsonObject("sourceVault")
    val serverKey = serverVault?.get("keyId")?.asString
    require(serverKey != null && serverKey == SourceVault.keyId(root)) { "La protection des sources a changé. Recommencez la connexion." }
    currentCoroutineContext().ensureActive()
    withContext(NonCancellable) {
        rememberKey(session.ownerId, root.copyOf())
        acceptLogin(session, root)
    }
}
