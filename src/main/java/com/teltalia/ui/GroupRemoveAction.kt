/*
 * Click callback that puts a recording group's whole row list into the shared removal state,
 * replacing whatever list it held.
 */
package com.teltalia.ui

import androidx.compose.runtime.MutableState
import com.teltalia.recording.LocalRecording
import com.teltalia.recording.RecordingGroup

internal class GroupRemoveAction(
    private val group: RecordingGroup,
    private val removeState: MutableState<List<LocalRecording>>,
) : () -> Unit {
override fun invoke() {
            removeState.value = group.rows
        }
}
