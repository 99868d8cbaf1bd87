/*
 * Pairs a localized title and year with an original title and a numeric id.
 */
package com.teltalia.domain

data class TvmazeTitleAlias(val title: String, val year: String, val original: String, val id: Int)
