/*
 * Carries an account's connection and sync progress; every field defaults to false, empty or zero.
 */
package com.teltalia.sync

data class AccountStatus(
    val connected: Boolean = false,
    val email: String = "",
    val syncing: Boolean = false,
    val lastSync: Long = 0L,
    val error: String = "",
    val pending: Long = 0L,
    val unresolved: Long = 0L,
    val sourcesUnlocked: Boolean = false,
)
