/*
 * A function object that calls dismiss with the app and the dismiss callback.
 */
package com.teltalia.ui

import com.teltalia.KbeApp

internal class TvQrLoginDismissAction(
    private val app: KbeApp,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        return dismiss(app, onDismiss)
    }
}
