/*
 * Immutable local export of profiles, settings and optional sources, with default format, version
 * and creation time.
 */
package com.teltalia.sync

import com.teltalia.data.Settings

/**
 * createdAt defaults to epoch milliseconds at construction.
 */
data class LocalSnapshot(
    val format: String = "kbe-local",
    val version: Int = 1,
    val createdAt: Long = System.currentTimeMillis(),
    val profiles: List<ProfileExport>,
    val settings: Settings,
    val sources: List<SourceReference> = emptyList()
)
