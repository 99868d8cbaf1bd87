package com.teltalia.ui

import androidx.compose.runtime.MutableState
import com.teltalia.domain.Media
import com.teltalia.player.PlayerEngine
import com.teltalia.remote.TransferOutcome
import com.teltalia.remote.TransferSender

private suspend fun confirmStopAndResume(
    sender: TransferSender,
    failed: TransferOutcome,
    engine: PlayerEngine,
    onResume: (Media) -> Unit,
    media: Media,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        // Local resume happens only after the TV confirms its stop; otherwise the message asks the
        // user to stop the TV first.
        val confirmed = sender.cancelAndConfirm(failed.requestId, failed.peerId)
        if (!confirmed) {
            message.value =
                "L’arrêt sur la TV n’est pas confirmé. Arrêtez sa lecture avant de reprendre ici."
            return
        }
        engine.stopAndWait()
        onResume(media)
        onClose()
    } finally {
        // Also runs on the early return and on exceptions, so busy never stays set.
        busy.value = false
    }
}
