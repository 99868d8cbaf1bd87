/*
 * Scales a graphics layer equally on both axes by a float state's value, read each time the block
 * runs.
 */
package com.teltalia.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class ScaleLayer(
    private val scaleDelegate: State<Float>,
) : (GraphicsLayerScope) -> Unit {

    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = scaleDelegate.value
        graphicsLayer.scaleY = scaleDelegate.value
    }
}
