/*
 * Parses catalogue years and ratings from loose text and returns 0 or -1.0 when the value is
 * missing or out of range.
 */
@file:JvmName("CatalogueFiltersKt")

package com.teltalia.domain

fun catalogueYear(value: String?): Int {
    // Needs four leading digits, then a non-digit or the end: "1999-05" gives 1999, while "19995"
    // gives 0.
    return Regex("^(\\d{4})(?:\\D|$)")
        .find(value.orEmpty().trim())
        ?.groupValues
        ?.get(1)
        ?.toIntOrNull()
        ?.takeIf { it in 1800..2200 } ?: 0
}

fun catalogueRating(value: String?): Double {
    // Accepts a decimal comma, so " 7,5 " parses as 7.5.
    val parsed = value.orEmpty().trim().replace(',', '.').toDoubleOrNull()
    return if (parsed != null && parsed.isFinite() && parsed in 0.0..10.0) parsed else -1.0
}
