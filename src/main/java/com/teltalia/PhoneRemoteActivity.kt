/*
 * Shows the remote-devices screen for the selected profile and closes itself once the workspace
 * belongs to another owner. It records the workspace owner at creation and collects account status
 * and settings as lifecycle-aware state. It then loads the chosen profile off the main thread,
 * showing a spinner until that load finishes.
 */
package com.teltalia

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.teltalia.data.Settings
import com.teltalia.domain.Profile
import com.teltalia.ui.Ink
import com.teltalia.ui.KbeTheme
import com.teltalia.ui.RemoteDevices
import com.teltalia.ui.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PhoneRemoteActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as KbeApp
        // Read once at creation, so the effect below compares against a fixed owner.
        val owner = app.workspace.files.id
        setContent {
            val status by app.accounts.status.collectAsStateWithLifecycle()
            // Settings() is the initial value until the flow emits, so the first frames use
            // default settings.
            val settings by app.workspace.settings.flow.collectAsStateWithLifecycle(Settings())
            // Keyed on settings.profile, so the lookup reruns whenever the selected profile id
            // changes; the value starts as null.
            val profile by produceState<Profile?>(null, settings.profile) {
                // When no stored profile matches the id, the fallback profile is used, so the
                // value is non-null once the lookup finishes.
                value = withContext(Dispatchers.IO) { app.workspace.database.profiles().firstOrNull { it.id == settings.profile } ?: Profile("main", "Principal") }
            }
            // Close once the account change has moved the workspace to another owner.
            LaunchedEffect(status.connected, status.email) { if (app.workspace.files.id != owner) finish() }
            // While the profile is still loading, themeId is null and only the accent shapes the
            // theme.
            KbeTheme(settings.accent, profile?.themeId) {
                val colors = Ink
                Box(Modifier.fillMaxSize().background(colors.background).windowInsetsPadding(WindowInsets.safeDrawing).imePadding(), contentAlignment = Alignment.Center) {
                    // The spinner shows only while the profile is null, before the first lookup
                    // completes.
                    profile?.let { RemoteDevices(UiState(profile = it), onClose = { finish() }) } ?: CircularProgressIndicator()
                }
            }
        }
    }
}
