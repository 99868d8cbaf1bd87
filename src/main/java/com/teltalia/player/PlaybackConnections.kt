/*
 * Counts how many wrapped Media3 data sources currently hold an open http or https connection.
 * wrap delegates every call to the given source, adds the wrapper to the set on open, and removes
 * it on close or when open fails.
 */
package com.teltalia.player

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class PlaybackConnections {
  /**
   * A concurrent set, so count can be read while sources open and close on other threads.
   */
  private val open = Collections.newSetFromMap(ConcurrentHashMap<DataSource, Boolean>())
  val count: Int get() = open.size

  fun wrap(source: DataSource): DataSource = object : DataSource by source {
    override fun open(spec: DataSpec): Long {
      val network = spec.uri.scheme in listOf("http", "https")
      if (network) open.add(this)
      return try {
        source.open(spec)
      } catch (error: Exception) {
        // A failed open still closes the source and removes the wrapper before rethrowing, so
        // count does not keep failed attempts.
        try {
          source.close()
        } finally {
          open.remove(this)
        }
        throw error
      }
    }

    override fun close() {
      try {
        source.close()
      } finally {
        open.remove(this)
      }
    }
  }
}
