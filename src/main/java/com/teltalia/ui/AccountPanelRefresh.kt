/*
 * Asks the accounts service to refresh access, passing true.
 */
package com.teltalia.ui

import com.teltalia.sync.CloudAccounts

internal suspend fun accountPanelRefresh(accounts: CloudAccounts) {
    accounts.refreshAccess(true)
}
