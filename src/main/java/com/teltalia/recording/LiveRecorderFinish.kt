/*
 * Finishes a live capture session: it closes the session output, rejects failed or too-short
 * captures, trims the transport stream to whole 188-byte packets, converts it to a temporary MP4
 * in the cache directory and passes that to the recorder's store step. Progress and the outcome
 * are reported through the recorder's state message. Whatever happens, the finally block deletes
 * both files and marks the recorder inactive.
 */
package com.teltalia.recording

import com.teltalia.domain.SourceFailure
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.flow.update

internal class LiveRecorderFinish(
    private val session: LiveRecorder.Session,
    private val failed: Boolean,
    private val recorder: LiveRecorder,
) {
    suspend operator fun invoke() {
        // Declared outside the try so the finally block can delete it even when conversion or
        // storing fails.
        var converted: File? = null
        try {
            session.output.close()
            // Fewer than three 188-byte TS packets is not a usable capture.
            if (failed || session.bytes < 564L) {
                throw SourceFailure("Aucune capture exploitable n’a été enregistrée.")
            }
            recorder._state.update { it.copy(message = "Préparation du fichier MP4…") }
            // Drop any trailing partial TS packet.
            RandomAccessFile(session.file, "rw").use { it.setLength(session.bytes - session.bytes % 188) }
            converted = File.createTempFile("kbe-video-", ".mp4", recorder.context.cacheDir)
            recorder.finalizeCapture(session.file, converted)
            recorder.storeVideo(converted, session.row)
            recorder._state.update { it.copy(message = "Vidéo MP4 sauvegardée sur le téléphone.") }
        } catch (failure: SourceFailure) {
            // A SourceFailure's own message is shown to the user, with the generic text used only
            // when that message is null.
            recorder._state.update { it.copy(message = failure.message ?: "Capture inutilisable ou espace insuffisant. Aucun fichier n’a été ajouté.") }
        } catch (e: Exception) {
            recorder._state.update { it.copy(message = "Capture inutilisable ou espace insuffisant. Aucun fichier n’a été ajouté.") }
        } finally {
            converted?.delete()
            session.file.delete()
            recorder._state.update { it.copy(active = false) }
        }
    }
}
