package com.teltalia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teltalia.data.Repository
import com.teltalia.domain.Media
import com.teltalia.domain.canCarryPosition
import com.teltalia.domain.networkVideoQuality
import com.teltalia.domain.videoQualityHeight
import com.teltalia.player.PlayerEngine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Choice between the stored versions (qualities) of the playing film or episode. "Automatique"
 * lets the player move to a lower quality once interruptions show up in the diagnostics; a version
 * picked by hand stays until the next play. A new request (from the playback diagnosis) opens the
 * choice.
 */
@Composable
internal fun VideoQualityControls(
    vm: AppViewModel,
    media: Media,
    engine: PlayerEngine,
    diagnostic: JSONObject,
    visible: Boolean,
    request: Int,
    onDialog: (Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var switching by remember { mutableStateOf<Job?>(null) }
    // Every version of this video, the playing one included; a failed lookup offers none.
    val versions by produceState(emptyList<Media>(), media.id) {
        // A new video offers none of the previous one's versions while its own are loading.
        value = emptyList()
        value = try {
            vm.videoQualities(media)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun label(version: Media): String {
        val title = version.qualityTitle.orEmpty().ifBlank { version.title }
        return listOfNotNull(videoQualityHeight(title).takeIf { it > 0 }?.let { "${it}p" }, title).joinToString(" · ")
    }

    fun close() {
        open = false
        onDialog(false)
    }

    // The position carries over when both versions have the same length.
    fun switch(target: Media, automatic: Boolean) {
        switching?.cancel()
        switching = scope.launch {
            try {
                val (url, headers) = vm.playback(target)
                engine.qualityAutomatic = automatic
                engine.qualityMediaId = target.id
                if (target.id != engine.state.value.media?.id) {
                    val position = if (canCarryPosition(media, target, engine.durationMs)) engine.positionMs else 0L
                    engine.play(target, url, headers, position, force = true)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                vm.message(Repository.safeError(e))
            }
        }
    }

    // In automatic mode, interruptions move playback to the next lower quality; a new play resets
    // the interruption count.
    LaunchedEffect(diagnostic) {
        if (!engine.qualityAutomatic || versions.size < 2 || switching?.isActive == true) return@LaunchedEffect
        if (diagnostic.optInt("interruptions") == 0) return@LaunchedEffect
        networkVideoQuality(versions, diagnostic.optLong("bitrate"), media.id, degraded = true)?.let { switch(it, true) }
    }
    LaunchedEffect(request) {
        if (request == 0) return@LaunchedEffect
        if (versions.size > 1) {
            open = true
            onDialog(true)
        } else {
            vm.message("Aucune autre qualité n’est disponible pour cette vidéo.")
        }
    }
    if (visible && versions.size > 1) {
        val chosen = versions.firstOrNull { it.id == engine.qualityMediaId }
        Action("Qualité : ${if (engine.qualityAutomatic || chosen == null) "Auto" else label(chosen)}", {
            open = true
            onDialog(true)
        })
    }
    if (open) AlertDialog(
        onDismissRequest = ::close,
        confirmButton = { Action("Fermer", ::close) },
        title = { Text("Qualité vidéo") },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    Action("Automatique", { close(); switch(media, true) }, Modifier.fillMaxWidth(), selected = engine.qualityAutomatic)
                }
                items(versions, key = { it.id }) { version ->
                    Action(
                        label(version),
                        { close(); switch(version, false) },
                        Modifier.fillMaxWidth(),
                        selected = !engine.qualityAutomatic && version.id == engine.qualityMediaId,
                    )
                }
            }
        },
    )
}
