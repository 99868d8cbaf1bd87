/*
 * Holds two strings, one named trusted and one named fallback.
 */
package com.teltalia.domain

data class FilmKeys(val trusted: String, val fallback: String)
