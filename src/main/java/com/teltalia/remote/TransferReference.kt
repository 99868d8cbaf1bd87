/*
 * Identifies a media item to transfer, with optional parent, season and episode fields.
 */
package com.teltalia.remote

import com.teltalia.domain.MediaKind

data class TransferReference(
    val sourceId: String,
    val remoteId: String,
    val kind: MediaKind,
    val parentId: String = "",
    val season: Int = 0,
    val episode: Int = 0,
)
