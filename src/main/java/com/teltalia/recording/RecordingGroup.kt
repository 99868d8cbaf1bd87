/*
 * Holds one listed group of recordings, either a series or a single video.
 */
package com.teltalia.recording

data class RecordingGroup(val key: String, val title: String, val series: Boolean, val rows: List<LocalRecording>)
