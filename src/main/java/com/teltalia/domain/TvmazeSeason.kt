/*
 * Season record; only id and number are required, other fields default to empty.
 */
package com.teltalia.domain

data class TvmazeSeason(
    val id: Int,
    val number: Int,
    val premiereDate: String = "",
    val image: String = "",
    val description: String = ""
)
