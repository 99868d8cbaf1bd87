/*
 * Replaces the contents of the focused text field with a string sent from the remote, using the
 * field's input connection.
 */
package com.teltalia.remote

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest

fun commitRemoteText(activity: Activity, value: String, target: View? = null): Boolean {
    // Uses the focused descendant of target, then target itself, then the window's focus.
    val view = target?.findFocus() ?: target ?: activity.window.currentFocus
    val connection = view?.onCreateInputConnection(EditorInfo()) ?: return false
    // The batch edit groups the clearing and the commit into one change, and finally always closes
    // it.
    connection.beginBatchEdit()
    return try {
        connection.finishComposingText()
        val extracted = connection.getExtractedText(ExtractedTextRequest(), 0)
        // Selects the whole text when extraction starts at 0. Otherwise, or if selection fails, it
        // deletes up to 10,000 characters on each side.
        if (extracted?.text == null || extracted.startOffset != 0 || !connection.setSelection(0, extracted.text.length)) {
            connection.deleteSurroundingText(10_000, 10_000)
        }
        // The committed text replaces the selection. The result is commitText's return value.
        connection.commitText(value.take(200), 1)
    } finally {
        connection.endBatchEdit()
    }
}
