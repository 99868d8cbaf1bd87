/*
 * Carries the media, resume position and duration for one transfer.
 */
package com.teltalia.remote

data class TransferRequest(
    val id: String,
    val profileId: String,
    val media: TransferReference,
    val positionMs: Long,
    val durationMs: Long,
)
