/*
 * Adapts dismiss(app, onDismiss) into a no-argument function object usable wherever a plain
 * callback is expected.
 */
package com.teltalia.ui

import com.teltalia.KbeApp

private class DismissAction(
    private val app: KbeApp,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        dismiss(app, onDismiss)
    }
}
