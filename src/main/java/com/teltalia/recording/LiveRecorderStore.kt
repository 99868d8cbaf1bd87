/*
 * Forwards a finished file and its recording entry to the recorder's storeVideo step.
 */
package com.teltalia.recording

import java.io.File

internal class LiveRecorderStore(private val recorder: LiveRecorder) {
    suspend operator fun invoke(file: File, recording: LocalRecording) {
        recorder.storeVideo(file, recording)
    }
}
