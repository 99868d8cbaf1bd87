/*
 * Orders recordings newest first by comparing createdAt with the arguments swapped.
 */
package com.teltalia.recording

import java.util.Comparator

internal class RecordingsByCreatedDesc : Comparator<LocalRecording> {
    override fun compare(a: LocalRecording, b: LocalRecording) = compareValues(b.createdAt, a.createdAt)
}
