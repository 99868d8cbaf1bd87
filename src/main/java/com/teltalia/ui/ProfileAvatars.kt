/*
 * Renders a profile avatar, either from an imported Base64 bitmap or from one cell of two bundled
 * sprite sheets. ProfileAvatar adds a spoken label and hands the stored avatar value to
 * AvatarImage. AvatarImage decodes "image:" values once per value. Any other value is parsed as a
 * "preset:" index, and the matching cell is cropped from the right sheet.
 */
package com.teltalia.ui

import android.util.Base64
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.teltalia.data.AvatarStore
import com.teltalia.domain.Profile

@Composable
fun ProfileAvatar(profile: Profile, modifier: Modifier = Modifier) {
    val avatar = profile.avatar
    AvatarImage(
        avatar,
        modifier.semantics {
            contentDescription =
                "Avatar de ${profile.name}"
        }
    )
}

@Composable
fun AvatarImage(value: String?, modifier: Modifier = Modifier) {
    // An "image:" value carries a Base64-encoded bitmap; undecodable data falls back to a preset
    val imported = remember(value) {
        if (value != null && value.startsWith("image:")) {
            runCatching {
                val bytes = Base64.decode(value.removePrefix("image:"), Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        } else {
            null
        }
    }
    if (imported != null) {
        Image(
            bitmap = imported,
            contentDescription = null,
            modifier = modifier.clip(RoundedCornerShape(14.dp))
        )
    } else {
        val resources = LocalContext.current.resources
        // A missing, non-numeric or out-of-range index (for example "preset:abc" or null) falls
        // back to preset 0.
        val index = value?.removePrefix("preset:")?.toIntOrNull()
            ?.takeIf { it >= 0 && it < AvatarStore.presets.size } ?: 0
        // Presets from 10 on live on the second sprite sheet
        val row = index >= 10
        // Keyed on row, so the sheet is loaded again only when the avatar moves between sheets.
        val artwork = remember(resources, row) {
            AvatarArtwork.sheet(resources, row)
        }
        // The first sheet is a 5×2 grid and the second a 4×3 grid. For example, index 13 becomes
        // cell 3 of the second sheet: column 3, row 0.
        val preset = if (row) index - 10 else index
        val columns = if (row) 4 else 5
        val rows = if (row) 3 else 2
        Canvas(
            modifier.clip(RoundedCornerShape(14.dp))
        ) {
            val column = preset % columns
            val presetRow = preset / columns
            // Each edge is computed as cell index times sheet size, then divided, so neighbouring
            // cells share edges. For example, width 500, 5 columns, column 2 gives left 200 and
            // right 300.
            val left = ((column * artwork.width).toFloat() / columns).toInt()
            val top = ((presetRow * artwork.height).toFloat() / rows).toInt()
            val right = (((column + 1) * artwork.width).toFloat() / columns).toInt()
            val bottom = (((presetRow + 1) * artwork.height).toFloat() / rows).toInt()
            drawImage(
                image = artwork,
                srcOffset = IntOffset(left, top),
                srcSize = IntSize(right - left, bottom - top),
                dstSize = androidx.compose.ui.unit.IntSize(size.width.toInt(), size.height.toInt())
            )
        }
    }
}
