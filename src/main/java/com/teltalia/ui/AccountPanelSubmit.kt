/*
 * Handles the account panel's submit action, choosing between signup and login from the signingUp
 * flag.
 */
package com.teltalia.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.teltalia.CloudWorkspace
import com.teltalia.sync.CloudAccounts

internal suspend fun accountPanelSubmit(
    accounts: CloudAccounts,
    signingUp: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    message: MutableState<String>,
    context: Context,
    originalWorkspace: CloudWorkspace
) {
    // Signup only shows the returned text as the message. Login restarts the panel instead, so a
    // login that throws never reaches the restart.
    if (signingUp.value) message.value = accounts.signup(email.value, password.value)
    else { accounts.login(email.value, password.value); restartAccountPanel(context, originalWorkspace) }
}
