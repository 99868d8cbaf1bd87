/*
 * Immutable snapshot of player state: the current media, playback flags, seek and timeshift
 * capability, and error and notice texts that default to empty strings.
 */
package com.teltalia.player

import com.teltalia.domain.Media

data class EngineState(
  val media: Media? = null,
  val buffering: Boolean = false,
  val error: String = "",
  val playing: Boolean = false,
  val ended: Boolean = false,
  val seekable: Boolean = false,
  val timeshift: Boolean = false,
  val errorAction: String = "",
  val errorDestination: String = "",
  val errorKind: String = "",
  val notice: String = "",
)
