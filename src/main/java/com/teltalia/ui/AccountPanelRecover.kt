/*
 * Runs recovery for the entered email and shows the returned text as the panel message.
 */
package com.teltalia.ui

import androidx.compose.runtime.MutableState
import com.teltalia.sync.CloudAccounts

internal suspend fun accountPanelRecover(
    accounts: CloudAccounts,
    email: MutableState<String>,
    message: MutableState<String>
) {
    message.value = accounts.recover(email.value)
}
