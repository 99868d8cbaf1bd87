/*
 * Current override hash and label, empty when none, plus browsable guide entries.
 */
package com.teltalia.data

data class GuideMappingResult(val selected: String, val label: String, val entries: List<GuideEntry>)
