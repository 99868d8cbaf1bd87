/*
 * Shows the entered digits in large gold text, or a smaller muted placeholder when they are blank.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RemoteDigitsHeader(digits: MutableState<String>) {
    // Whitespace-only input also shows the placeholder; the 48dp minimum height limits layout
    // shift between the 16 and 36 sp sizes.
    Text(
        text = digits.value.ifBlank { "Numéro de chaîne" },
        color = if (digits.value.isBlank()) Ink.muted else Ink.gold,
        fontSize = if (digits.value.isBlank()) 16.sp else 36.sp,
        modifier = Modifier.heightIn(min = 48.dp).testTag("phone-remote-digits"),
    )
}
