/*
 * Show record where only id and title are required and the other fields default to empty strings.
 */
package com.teltalia.domain

data class TvmazeShow(
    val id: Int,
    val title: String,
    val premiered: String = "",
    val image: String = "",
    val url: String = "",
    val description: String = "",
    val language: String = ""
)
