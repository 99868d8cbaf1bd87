/*
 * Pairs a queued CloudChange with its localEntity string.
 */
package com.teltalia.sync

data class QueuedChange(val change: CloudChange, val localEntity: String)
