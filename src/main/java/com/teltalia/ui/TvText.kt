package com.teltalia.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.teltalia.R

/** The Inter typeface bundled in res/font. */
val Inter = FontFamily(Font(R.font.inter))

/** A text in the given typeface; the colour defaults to the palette's text ink. */
@Composable
fun TvText(
    text: String,
    modifier: Modifier = Modifier,
    fontFamily: FontFamily? = null,
    fontWeight: FontWeight? = null,
    color: Color = Ink.text,
) {
    Text(text, modifier, color = color, fontFamily = fontFamily, fontWeight = fontWeight)
}
