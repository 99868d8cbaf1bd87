/*
 * Shows a playback-failure dialog in which the user picks the kind of problem, sees stream metrics
 * and suggested actions, and can open a full diagnostic report to save as a text file. Local state
 * drives two modes. While report is null the diagnosis dialog is shown. Once report is set, only
 * the report dialog is composed and the function returns early. The chosen kind starts from the
 * engine's error kind and drives both playbackFailure and which actions appear. Control leaves
 * through onClose, onQuality or the activity's onPlaybackAction callback.
 */
package com.teltalia.ui

import android.content.ActivityNotFoundException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.teltalia.MainActivity
import com.teltalia.domain.MediaKind
import com.teltalia.player.diagnosticReport
import com.teltalia.player.playbackFailure
import com.teltalia.player.PlayerEngine
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PlaybackDiagnosis(
    s: UiState,
    engine: PlayerEngine,
    metrics: JSONObject,
    vm: AppViewModel,
    onQuality: () -> Unit,
    onClose: () -> Unit,
) {
    val state by engine.state.collectAsState()
    // kind is remembered once, so later engine error changes do not override the user's choice; a
    // blank errorKind falls back to "unknown", which matches the last option, so one button always
    // shows as selected.
    var kind by remember { mutableStateOf(state.errorKind.ifBlank { "unknown" }) }
    var report by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The launcher is created before the mode branch, so it stays registered while either dialog
    // is showing.
    val exportLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("text/plain"),
        ) { uri ->
            val textReport = report
            // A null uri means the user cancelled the file picker; nothing is written and no
            // message is shown.
            if (uri != null && textReport != null) {
                scope.launch {
                    // runCatching turns a null output stream (the !!) or a write error into the
                    // failure message; Kotlin's toByteArray encodes as UTF-8.
                    val ok = runCatching { context.contentResolver.openOutputStream(uri)!!.use { it.write(textReport.toByteArray()) } }.isSuccess
                    vm.message(if (ok) "Rapport partagé sans adresse ni secret." else "Export impossible. Le rapport reste consultable.")
                }
            }
        }
    // Report mode: dismissing or pressing close sets report back to null, which brings back the
    // diagnosis dialog on the next recomposition.
    if (report != null) {
        AlertDialog(
            onDismissRequest = { report = null },
            confirmButton = {
                TextButton(onClick = {
                    try {
                        // The argument is the file name suggested to the document picker.
                        exportLauncher.launch("KBE-Stream-diagnostic.txt")
                    } catch (e: ActivityNotFoundException) {
                        vm.message("L’export de fichiers n’est pas proposé sur cet appareil. Le rapport reste consultable ici.")
                    }
                }) { TvText("PARTAGER / EXPORTER", fontFamily = Inter, fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = { TextButton(onClick = { report = null }) { TvText("FERMER", fontFamily = Inter, fontWeight = FontWeight.SemiBold) } },
            title = { TvText("RAPPORT DE DIAGNOSTIC", fontFamily = Inter, fontWeight = FontWeight.SemiBold) },
            text = {
                SelectionContainer {
                    // SelectionContainer lets the user copy the report text by hand; its height is
                    // capped at 430dp and scrolls.
                    TvText(
                        report.orEmpty(),
                        fontFamily = Inter,
                        color = Ink.line,
                        modifier = Modifier.heightIn(max = 430.dp).verticalScroll(rememberScrollState()),
                    )
                }
            },
        )
        return
    }
    // Recomputed on each composition from kind, so the message follows the selected option.
    val info = playbackFailure(kind)
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { report = diagnosticReport(metrics, "2.5.4") }) { TvText("RAPPORT COMPLET", fontFamily = Inter, fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(onClick = onClose) { TvText("FERMER", fontFamily = Inter, fontWeight = FontWeight.SemiBold) } },
        title = { TvText("DIAGNOSTIC DE LECTURE", fontFamily = Inter, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 430.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("${metrics.optInt("width")} × ${metrics.optInt("height")} · ${metrics.optString("codec")}")
                // Example: a bitrate of 4_500_000 shows "4.50" Mbit/s, and a bufferAheadMs of
                // 12_800 integer-divides to 12 s. The format uses the default locale, so the
                // decimal separator can be a comma.
                Text("Débit reçu : ${"%.2f".format(metrics.optLong("bitrate") / 1_000_000.0)} Mbit/s · Réserve : ${metrics.optLong("bufferAheadMs") / 1000} s")
                Text("Interruptions : ${metrics.optInt("interruptions")} · Décalage du direct : ${metrics.optLong("delayMs") / 1000} s")
                Text("Quel problème rencontrez-vous ?", color = Ink.muted)
                // Each pair maps a kind key to its label; tapping one only changes kind, which
                // recomposes the message and the actions below.
                listOf(
                    "network" to "La lecture coupe ou ne démarre pas",
                    "codec" to "Son sans image / format incompatible",
                    "access" to "Accès refusé par la source",
                    "storage" to "Manque d’espace",
                    "unknown" to "Autre problème",
                ).forEach { (value, label) ->
                    Action(label, { kind = value }, selected = kind == value)
                }
                Text(info.message, color = Ink.teal)
                // Retry is hidden for "storage"; otherwise it restarts the engine and closes the
                // dialog.
                if (kind != "storage") Action("Réessayer", { engine.retry(); onClose() })
                // "missing" is not a selectable option, so it only matches when the engine
                // reported that kind at first.
                if (kind in setOf("network", "codec", "missing", "unknown")) {
                    Action(
                        "Choisir une autre qualité",
                        {
                            // Live streams have no quality choice: hand over to the live screen instead.
                            if (state.media?.kind == MediaKind.LIVE) {
                                // The dialog closes first; if context is not a MainActivity, the
                                // safe calls skip the hand-over and only the close happens.
                                onClose()
                                (context as? MainActivity)?.onPlaybackAction?.invoke("live")
                            } else {
                                onQuality()
                            }
                        },
                    )
                }
                // Child profiles get neither of these two actions; for other profiles exactly one
                // shows, depending on whether kind is "storage".
                if (!s.profile.child && kind != "storage") {
                    Action("Vérifier la source", { onClose(); (context as? MainActivity)?.onPlaybackAction?.invoke("sources") })
                }
                if (!s.profile.child && kind == "storage") {
                    Action("Gérer le stockage", { onClose(); (context as? MainActivity)?.onPlaybackAction?.invoke("videos") })
                }
            }
        },
    )
}
