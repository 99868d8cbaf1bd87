/*
 * Flags a stall only once network and packets both stay quiet beyond 6000 ms.
 */
package com.teltalia.timeshift

fun bufferReceptionStalled(networkQuietMs: Long, packetQuietMs: Long) =
    networkQuietMs > 6000L && packetQuietMs > 6000L
