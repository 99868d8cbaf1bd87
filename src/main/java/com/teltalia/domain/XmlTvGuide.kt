/*
 * Holds parsed programmes and each channel id's list of display names.
 */
package com.teltalia.domain

data class XmlTvGuide(
    val programmes: List<Programme>,
    val channels: Map<String, List<String>>,
)
