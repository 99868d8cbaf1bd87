package com.teltalia.ui

/**
 * Defaults describe an idle remote with no TV connected: nothing playing, no actions offered, volume 100.
 */
data class PhoneRemoteState(
    val title: String = "",
    val playing: Boolean = false,
    val volume: Int = 100,
    val recording: Boolean = false,
    val canRecord: Boolean = false,
    val savingRecording: Boolean = false,
    val canDownload: Boolean = false,
    val canCancelDownload: Boolean = false,
    val canFullscreen: Boolean = false,
    val kind: String = "",
    val connected: Boolean = false,
    val timeshift: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val playbackEpoch: Long = 0
)
