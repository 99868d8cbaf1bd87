/*
 * Draws one tab's icon above a single-line label, coloring both Ink.gold when the tab state equals
 * this item's index and Ink.muted otherwise.
 */
package com.teltalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content reads tab.intValue, so any write to that state recomposes this item and can change its
 * tint.
 */
private class TabItemContent(
    private val landscape: Boolean,
    private val icon: String,
    private val index: Int,
    private val label: String,
    private val tab: MutableIntState,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(vertical = if (landscape) 6.dp else 10.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(remoteIcon(icon), null, Modifier.size(21.dp), tint = if (tab.intValue == index) Ink.gold else Ink.muted)
            Text(label, color = if (tab.intValue == index) Ink.gold else Ink.muted, fontSize = 10.sp, maxLines = 1)
        }
    }
}
