/*
 * Routes remote-control keys, Back and text submission to whichever registered view currently has
 * window focus. `RemoteInputHost` registers each view twice, once as a keyboard entry and once as
 * a key target, each under an opaque token that its dispose removes. The maps keep insertion order
 * and lookups take the last match, so the newest registration wins. `back` first hides a visible
 * keyboard, then runs the target's Back action, and otherwise sends a synthetic BACK press to the
 * root view.
 */
package com.teltalia.ui

import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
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

class RemoteInputRouter {
    /**
     * `prepare` runs before every dispatched key, and a null `back` means the target adds no Back
     * action of its own.
     */
    private data class Target(val view: View, val prepare: () -> Unit, val back: (() -> Unit)?)

    /**
     * Each token is a fresh `Any()` equal only to itself, so removing one token never drops
     * another registration for the same view.
     */
    private val targets = linkedMapOf<Any, Target>()
    private val keyboards = linkedMapOf<Any, Triple<View, () -> Boolean, () -> Unit>>()
    private val searches = linkedMapOf<Any, View>()

    internal fun registerKeyboard(view: View, visible: () -> Boolean, hide: () -> Unit): Any =
        Any().also { keyboards[it] = Triple(view, visible, hide) }

    internal fun removeKeyboard(token: Any) { keyboards.remove(token) }

    internal fun registerSearchField(view: View): Any = Any().also { searches[it] = view }

    internal fun removeSearchField(token: Any) { searches.remove(token) }

    /**
     * Compares by identity with the focused target's view, so it is false when no target is
     * focused.
     */
    fun searchField(): Boolean = searches.values.any { it === getFocusedView() }

    /**
     * Does nothing when no keyboard entry belongs to the focused view.
     */
    fun hideKeyboard() { keyboards.values.lastOrNull { it.first === getFocusedView() }?.third?.invoke() }

    /** Performs the focused editor's IME action, if it declares one, then hides the keyboard. */
    fun submitText() {
        val view = getFocusedView() ?: return
        val outAttrs = EditorInfo()
        // Asks the focused descendant first and falls back to the view itself, and either call
        // fills `outAttrs`.
        val connection = view.findFocus()?.onCreateInputConnection(outAttrs)
            ?: view.onCreateInputConnection(outAttrs)
        // The mask strips flag bits, so `IME_ACTION_SEARCH or IME_FLAG_NO_EXTRACT_UI` compares as
        // `IME_ACTION_SEARCH`.
        val action = outAttrs.imeOptions and EditorInfo.IME_MASK_ACTION
        if (action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED && connection != null) {
            connection.performEditorAction(action)
        }
        // The keyboard is hidden even when no action was performed.
        hideKeyboard()
    }

    internal fun register(view: View, prepare: () -> Unit, back: (() -> Unit)?): Any =
        Any().also { targets[it] = Target(view, prepare, back) }

    internal fun remove(token: Any) { targets.remove(token) }

    fun clear() { targets.clear(); keyboards.clear(); searches.clear() }

    /**
     * A view counts only while attached and its window has focus, which skips views in windows
     * that lost focus, such as behind a dialog.
     */
    private fun focused(): Target? = targets.values
        .lastOrNull { it.view.isAttachedToWindow && it.view.hasWindowFocus() }

    fun getFocusedView(): View? = focused()?.view

    fun back(): Boolean {
        // Returns false and dispatches nothing when no target is focused.
        val focusedView = getFocusedView() ?: return false
        // A keyboard entry consumes Back only while its visibility check reports true.
        keyboards.values.lastOrNull { it.first === focusedView && it.second() }?.let {
            it.third()
            return true
        }
        // Searches all targets for the focused view, so a Back action from an older registration
        // of the same view can still run.
        val target = targets.values.lastOrNull { it.view === focusedView && it.back != null }
        target?.back?.let { back ->
            back()
            return true
        }
        // Nothing registered handles back: send a synthetic BACK press to the root view.
        val eventTime = SystemClock.uptimeMillis()
        val root = focusedView.rootView
        // Both events share one timestamp, and the press counts as handled if either was consumed.
        val down = root.dispatchKeyEvent(KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
        val up = root.dispatchKeyEvent(KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
        return down || up
    }

    /** Returns null when no registered target is focused, otherwise whether the view handled the key press. */
    fun key(code: Int): Boolean? {
        val target = focused() ?: return null
        target.prepare()
        // `prepare` switches the input mode first, and focus is pulled back into the view when it
        // lost focus inside its window, so the key reaches it.
        if (!target.view.hasFocus()) target.view.requestFocus(View.FOCUS_DOWN)
        val eventTime = SystemClock.uptimeMillis()
        val down = target.view.dispatchKeyEvent(keyEvent(eventTime, code, KeyEvent.ACTION_DOWN))
        val up = target.view.dispatchKeyEvent(keyEvent(eventTime, code, KeyEvent.ACTION_UP))
        return down || up
    }

    /**
     * Marks the event as a D-pad key from the virtual keyboard device, with no repeat or meta
     * state.
     */
    private fun keyEvent(eventTime: Long, code: Int, action: Int): KeyEvent = KeyEvent(
        eventTime, eventTime, action, code, 0, 0,
        KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
        0, InputDevice.SOURCE_DPAD,
    )
}

/**
 * Defaults to null, so `RemoteInputHost` registers nothing unless a router is provided.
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
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Lets the visibility lambda registered once below read the latest IME height check.
    val currentImeVisible by rememberUpdatedState(imeVisible)
    // Re-registers when the router, view, controller or focus manager changes, and disposing the
    // old effect removes the previous token.
    DisposableEffect(remoteRouter, view, keyboardController, focusManager) {
        val token = remoteRouter.registerKeyboard(
            view,
            { currentImeVisible },
            {
                keyboardController?.hide()
                focusManager.clearFocus()
            },
        )
        onDispose { remoteRouter.removeKeyboard(token) }
    }
    // Keyed on whether `onBack` exists rather than on the lambda itself, so a new lambda is picked
    // up through `currentOnBack` without registering again.
    DisposableEffect(remoteRouter, view, inputModeManager, onBack != null) {
        val token = remoteRouter.register(
            view,
            { inputModeManager.requestInputMode(InputMode.Keyboard) },
            if (onBack == null) null else { { currentOnBack?.invoke() } },
        )
        onDispose { remoteRouter.remove(token) }
    }
}
