/*
 * Shows a centered full-screen startup view whose content depends on whether error is empty. An
 * empty error shows label above an indeterminate progress bar. A non-empty error shows a fixed
 * heading, the error text, a retry action and an account action that passes the current context to
 * openAccount.
 */
package com.teltalia.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.teltalia.R
import com.teltalia.openAccount

@Composable fun StartupScreen(
    error: String,
    retry: () -> Unit,
    label: String = "Chargement de votre collection",
    cancel: (() -> Unit)? = null
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Ink.background)
            .testTag("startup-screen")
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painterResource(R.drawable.brand_logo),
            "KBE Stream",
            Modifier.size(96.dp)
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = if (error.isEmpty()) label
            else "Collection indisponible",
            color = Ink.text
        )
        Spacer(Modifier.height(16.dp))
        if (error.isEmpty()) {
            LinearProgressIndicator(
                Modifier.width(180.dp),
                color = Ink.gold
            )
        } else {
            Text(
                error,
                color = Ink.muted
            )
            Spacer(Modifier.height(16.dp))
            Action("Réessayer", retry)
            // The context is read only inside the error branch and keys remember, so the account
            // callback is rebuilt only when the context changes.
            val context = LocalContext.current
            Action(
                "Compte / se déconnecter",
                remember(context) { { openAccount(context) } }
            )
        }
        // This is checked apart from error, so the cancel action appears under the progress bar
        // and under the error actions alike.
        if (cancel != null) {
            Spacer(Modifier.height(16.dp))
            Action("Annuler", cancel)
        }
    }
}
