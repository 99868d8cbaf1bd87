/*
 * Snapshot of update state: an optional release, checking and downloading flags, progress, ready
 * version, error text and revision.
 */
package com.teltalia.domain

data class AppUpdateStatus(
    val release: AppRelease? = null,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val progress: Int = 0,
    val readyVersion: String = "",
    val error: String = "",
    val revision: Long = 0
)
