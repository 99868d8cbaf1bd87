package com.teltalia.data

/** A channel of an imported guide: its hash in guide_channels and its label. */
data class GuideEntry(val id: String, val label: String)
