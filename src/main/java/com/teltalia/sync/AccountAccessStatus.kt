/*
 * Pairs an optional access snapshot with refresh, error and cache state.
 */
package com.teltalia.sync

data class AccountAccessStatus(
    val snapshot: AccountAccess? = null,
    val refreshing: Boolean = false,
    val error: String = "",
    val cached: Boolean = false,
)
