// Stand-in for androidx.tv.material3 (not served by the registry here): only what ui/Design.kt calls,
// i.e. Button with scale / shape / colors / border / interactionSource, ButtonDefaults.scale / shape /
// colors / border, and Border. Drawn through Compose foundation and material3; compiled with the app.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A border stroke with its shape; [inset] is kept as given (the stroke is drawn on the edge). */
class Border(val border: BorderStroke, val inset: Dp = 0.dp, val shape: Shape = RoundedCornerShape(0.dp))

class ButtonScale internal constructor(val focusedScale: Float)
class ButtonShape internal constructor(val shape: Shape)
class ButtonColors internal constructor(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
)
class ButtonBorder internal constructor(val border: Border, val focusedBorder: Border)

object ButtonDefaults {
    fun scale(focusedScale: Float) = ButtonScale(focusedScale)
    fun shape(shape: Shape) = ButtonShape(shape)
    fun colors(containerColor: Color, contentColor: Color, focusedContainerColor: Color, focusedContentColor: Color) =
        ButtonColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)
    fun border(border: Border, focusedBorder: Border) = ButtonBorder(border, focusedBorder)
}

/** A focusable, clickable pill: grows to focusedScale and swaps colours and border while focused. */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: ButtonScale,
    shape: ButtonShape,
    colors: ButtonColors,
    border: ButtonBorder,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // Only focus changes the scale, colours and border here. The library's Button also has pressed
    // and disabled scales, colours and borders.
    val size = if (focused) scale.focusedScale else 1f
    val edge = if (focused) border.focusedBorder else border.border
    Row(
        modifier
            .graphicsLayer { scaleX = size; scaleY = size }
            .clip(shape.shape)
            .background(if (focused) colors.focusedContainerColor else colors.containerColor, shape.shape)
            .border(edge.border, edge.shape)
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalContentColor provides if (focused) colors.focusedContentColor else colors.contentColor) { content() }
    }
}
