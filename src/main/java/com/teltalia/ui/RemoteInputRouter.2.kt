package com.teltalia.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView

/**
 * Null by default, so hosts outside a provider register nothing.
 */
val LocalRemoteInputRouter = staticCompositionLocalOf<RemoteInputRouter?> { null }

// Hooks the current view into the provided RemoteInputRouter:
//   - a keyboard handler that reports whether the IME is visible and can hide it and clear focus;
//   - a handler that switches to Keyboard input mode, plus an optional Back action.
// Does nothing when no router is provided.
@Composable
fun RemoteInputHost(onBack: (() -> Unit)? = null) {
    val remoteRouter = LocalRemoteInputRouter.current ?: return
    val view = LocalView.current
    val inputModeManager = LocalInputModeManager.current
    val currentOnBack by rememberUpdatedState(onBack)
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Any nonzero bottom IME inset counts as visible.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Read through state so the registered lambda sees the current IME visibility without
    // re-registering on every inset change.
    val currentImeVisible by rememberUpdatedState(imeVisible)
    DisposableEffect(remoteRouter, view, keyboardController, focusManager) {
        val token = remoteRouter.registerKeyboard(
            view,
            { currentImeVisible },
            {
                keyboardController?.hide()
                focusManager.clearFocus()
            },
        )
        // Unregister with the same token when keys change or the host leaves composition.
        onDispose { remoteRouter.removeKeyboard(token) }
    }
    // Keyed on whether onBack exists, not on the lambda itself, so a new lambda each recomposition
    // doesn't re-register; currentOnBack supplies the latest one.
    DisposableEffect(remoteRouter, view, inputModeManager, onBack != null) {
        val token = remoteRouter.register(
            view,
            { inputModeManager.requestInputMode(InputMode.Keyboard) },
            if (onBack == null) null else { { currentOnBack?.invoke() } },
        )
        onDispose { remoteRouter.remove(token) }
    }
}
