/*
 * Bundles a source's name, kind, settings, active flag, sync time and error text.
 */
package com.teltalia.domain

data class Source(
    val id: String,
    val name: String,
    val kind: SourceKind,
    val config: SourceConfig = SourceConfig(),
    val active: Boolean = true,
    val syncedAt: Long = 0L,
    val error: String = "",
)
