/*
 * Holds one packet's track type, time, key flag and encoded bytes.
 */
package com.teltalia.timeshift

data class EncodedPacket(val type: Int, val time: Long, val key: Boolean, val bytes: ByteArray)
