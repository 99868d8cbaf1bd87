/*
 * Shows a grid row whose switch mirrors the profile's Wi-Fi-only download setting; toggling it
 * launches the save in the application's persistence scope rather than one tied to this
 * composable.
 */
package com.teltalia.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.teltalia.KbeApp

import kotlinx.coroutines.launch

@Composable
internal fun LazyGridItemScope.WifiOnlyRow(
    state: UiState,
    context: Context,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text("Wi-Fi uniquement (facultatif)", color = Ink.text)
        // The checked value comes only from state, and the remembered handler is rebuilt whenever
        // state changes, so each save uses the current profile.
        Switch(
            checked = state.settings.downloadWifiOnly,
            onCheckedChange = remember(context, state) {
                { vmValue: Boolean ->

                    (context.applicationContext as KbeApp).persistenceScope.launch {
                        updateWifiOnly(context = context, state = state, vmValue = vmValue)
                    }

                    // Ends the lambda with Unit instead of the Job returned by launch.
                    Unit
                }
            },
        )
    }
}
