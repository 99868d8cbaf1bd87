/*
 * Sets the workspace file id as the remote receiver's owner, then starts QR pairing with the
 * pending login link, or null.
 */
package com.teltalia.ui

import androidx.compose.runtime.MutableState
import com.teltalia.KbeApp
import com.teltalia.remote.RemotePairLink
import com.teltalia.sync.TvLoginRequest

internal fun startQrPairing(
    app: KbeApp,
    loginRequest: MutableState<TvLoginRequest?>,
): RemotePairLink {
    app.remoteReceiver.owner(app.workspace.files.id)
    return app.remoteReceiver.qrPairing(loginRequest.value?.link)
}
