/*
 * Shows the single action button of the TV QR login dialog: once the code has expired it offers a
 * new QR code, otherwise a close button. The expired, request and generation states belong to the
 * caller and are only read or written here. A new code is requested by cancelling the pending QR
 * on the remote receiver, clearing the stored request and incrementing generation, in that order.
 */
package com.teltalia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.teltalia.KbeApp
import com.teltalia.sync.TvLoginRequest

internal class TvQrLoginDialogActions(
    private val app: KbeApp,
    private val onDismiss: () -> Unit,
    private val expired: MutableState<Boolean>,
    private val request: MutableState<TvLoginRequest?>,
    private val generation: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        if (expired.value) {
            // The handler is remembered with app as its only key. It still sees later state values
            // because it reads the state holders when it runs.
            Action(
                "Nouveau QR code",
                remember(app) {
                    {
                        app.remoteReceiver.cancelQr()
                        request.value = null
                        generation.intValue = generation.intValue + 1
                    }
                },
                Modifier,
                true,
            )
        } else {
            Action(
                "Fermer",
                remember(app, onDismiss) { TvQrLoginDismissAction(app, onDismiss) },
            )
        }
    }
}
