package com.teltalia.ui

/**
 * How the interface looks, not what colour it is.
 */
data class VisualStyle(
  /** How rounded the surfaces are, 0 (square corners) upwards. */
  val corner: Int = 10,
  /** Tile width, so the style can be denser or more spacious. */
  val posterWidth: Int = 132,
  /** Space between tiles. */
  val gap: Int = 14,
  /** Size of titles. */
  val titleSize: Int = 21,
  /** A translucent surface showing what is behind it, rather than a flat block of colour; off means
   *  surfaces stay solid. */
  val glass: Boolean = false,
)
