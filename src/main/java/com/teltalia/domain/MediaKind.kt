/*
 * Lists media kinds; the parser here assigns only LIVE or MOVIE.
 */
package com.teltalia.domain

enum class MediaKind { LIVE, MOVIE, SERIES, EPISODE }
