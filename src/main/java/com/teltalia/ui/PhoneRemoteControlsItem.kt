/*
 * Renders one lazy-list item for a phone-style remote: the digits typed so far, a short hint, and
 * a twelve-key pad beside them. The typed digits live in the shared digits state, and each key's
 * click handler is built from that state and the command callback. Because the display reads
 * digits.value during composition, any write to digits redraws it.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds state objects rather than plain values, so the item shares the typed digits and the
 * current command with its owner.
 */
internal class PhoneRemoteControlsItem(
    private val digits: MutableState<String>,
    private val command: State<(String, String) -> Unit>
) {
    /**
     * Declared as an operator extension on LazyItemScope, so code inside a lazy list item block
     * can call an instance like a function.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.width(140.dp)) {
                // Blank digits show the muted 16sp placeholder. Once digits holds, say, "42", this
                // same Text shows 42 in gold at 36sp. Because ifBlank is used, whitespace-only
                // input also counts as empty.
                Text(
                    text = digits.value.ifBlank { "Numéro de chaîne" },
                    color = if (digits.value.isBlank()) Ink.muted else Ink.gold,
                    fontSize = if (digits.value.isBlank()) 16.sp else 36.sp,
                    modifier = Modifier.testTag("phone-remote-digits")
                )
                Text(
                    text = "Validez avec OK, ou attendez une courte pause.",
                    color = Ink.muted,
                    fontSize = 12.sp
                )
            }
            // Keypad: two rows of six keys
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                listOf(listOf("1", "2", "3", "4", "5", "6"), listOf("7", "8", "9", "⌫", "0", "OK")).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { key ->
                            val onClick = remember(digits, command) { remoteKeyHandler(digits, command) }
                            RemoteNumber(key, 54.dp, onClick)
                        }
                    }
                }
            }
        }
    }
}
