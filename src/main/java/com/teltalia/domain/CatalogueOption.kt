package com.teltalia.domain

/** One choice of a catalogue filter: the value stored in the filters and the label shown. */
data class CatalogueOption(val value: String, val label: String)
