/*
 * Opens a standalone screen for account management, reachable from any Context through
 * openAccount. The activity reads the current workspace settings from the application to pick the
 * accent colour, then renders AccountPanel in dedicated mode inside a full-screen, scrollable box
 * that stays clear of system bars and the keyboard.
 */
package com.teltalia

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.teltalia.data.Settings
import com.teltalia.ui.AccountPanel
import com.teltalia.ui.KbeTheme

fun openAccount(context: Context) {
    context.startActivity(Intent(context, AccountActivity::class.java))
}

/**
 * The full account page: sign-in, sign-up, password reset, access and sync status, sign-out.
 */
class AccountActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as KbeApp
        setContent {
            // Collection starts from a default Settings(), so the first frame renders before
            // stored settings arrive; it pauses while the activity is below STARTED.
            val settings by app.workspace.settings.flow.collectAsStateWithLifecycle(Settings())
            KbeTheme(settings.accent) {
                // The background is applied before the inset padding so its colour fills behind
                // the system bars, and padding comes after verticalScroll so the 24 dp margin
                // scrolls with the panel.
                Box(
                    Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
                        .windowInsetsPadding(WindowInsets.safeDrawing).imePadding()
                        .verticalScroll(rememberScrollState()).padding(24.dp),
                ) { AccountPanel(dedicated = true) }
            }
        }
    }
}
