/*
 * Keeps two decoded avatar bitmaps in process-wide fields and decodes each from its drawable only
 * when it is first requested.
 */
package com.teltalia.ui

import android.content.res.Resources
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import com.teltalia.R

/** Decodes the packaged avatar sheets once for the whole process. */
internal object AvatarArtwork {
    private var cached: ImageBitmap? = null
    private var extra: ImageBitmap? = null
    /**
     * additional selects avatar_extra over avatar_sheet; the Resources argument is only used on
     * the first call for each sheet.
     */
    fun sheet(resources: Resources, additional: Boolean): ImageBitmap =
        if (additional) extra ?: ImageBitmap.imageResource(resources, R.drawable.avatar_extra).also { extra = it }
        else cached ?: ImageBitmap.imageResource(resources, R.drawable.avatar_sheet).also { cached = it } }
