/*
 * Immutable download snapshot: identifiers, bytes against total, busy flag and status message.
 */
package com.teltalia.recording

data class VideoDownloadState(
    val mediaId: String = "",
    val title: String = "",
    val profileId: String = "",
    val bytes: Long = 0,
    val total: Long = 0,
    val busy: Boolean = false,
    val message: String = "",
)
