/*
 * Draws a programme tile: a gradient box with the channel logo, or its name when there is no
 * poster, centred underneath, and the programme image drawn over it at full size. Because Box
 * stacks later children on top, the channel identity stays visible whenever no programme image is
 * drawn.
 */
package com.teltalia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.teltalia.domain.FrenchChannels
import com.teltalia.domain.Media
import com.teltalia.domain.Programme
import com.teltalia.domain.Source
import com.teltalia.domain.programmeImageUrl

@Composable
fun ProgrammeArtwork(
    programme: Programme,
    channel: Media,
    source: Source?,
    modifier: Modifier = Modifier,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val performance = LocalDevicePerformance.current
    val programmeSourceImage = programme.image.orEmpty()
    val artwork = programmeImageUrl(programmeSourceImage, source?.config?.url)
    // Keyed on the URL and the device tier, so the request is rebuilt only when one of them
    // changes. Light devices ask for 256x144 with no crossfade, and others ask for 480x270 with a
    // 100 ms fade. A null URL gives a null request and no overlay.
    val imageRequest = remember(artwork, performance.light) {
        artwork?.let {
            ImageRequest.Builder(context)
                .data(it)
                .size(if (performance.light) 256 else 480, if (performance.light) 144 else 270)
                .crossfade(if (performance.light) 0 else 100)
                .build()
        }
    }

    Box(
        modifier = modifier.background(Brush.linearGradient(listOf(Ink.raised, Ink.background))),
        contentAlignment = Alignment.Center,
    ) {
        // A blank poster falls back to text: the FrenchChannels name if the channel matches,
        // otherwise its title.
        if (channel.poster.isNotBlank()) {
            Artwork(channel, Modifier.size(42.dp), source = source)
        } else {
            val meta = FrenchChannels.match(channel)
            Text(meta?.name ?: channel.title, color = Ink.muted, fontSize = 13.sp, maxLines = 2)
        }
        // "demo:" images skip Coil and are drawn by Artwork through a channel copy whose poster
        // and backdrop hold that value.
        if (programmeSourceImage.startsWith("demo:")) {
            Artwork(
                m = channel.copy(poster = programmeSourceImage, backdrop = programmeSourceImage),
                modifier = Modifier.fillMaxSize(),
                true,
            )
        } else if (imageRequest != null) {
            // The test tag carries the programme id, so UI tests can find each tile.
            AsyncImage(
                model = imageRequest,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("programme-artwork-${programme.id}"),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
