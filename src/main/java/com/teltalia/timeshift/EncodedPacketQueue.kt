/*
 * Buffers encoded packets in one FIFO per track and releases them merged by time, up to a given
 * watermark. add stamps a running sequence number, counts packets per timestamp in times for
 * firstTime and lastTime, and grows size and bytes; poll reverses each of these, and clear resets
 * them.
 */
package com.teltalia.timeshift

import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.TreeMap

class EncodedPacketQueue {

    private data class Entry(val packet: EncodedPacket, val sequence: Long)

    private val tracks = LinkedHashMap<Int, ArrayDeque<Entry>>()
    private val times = TreeMap<Long, Int>()
    private var sequence = 0L

    var size = 0
        private set

    var bytes = 0L
        private set

    val firstTime: Long? get() = if (times.isEmpty()) null else times.firstKey()
    val lastTime: Long? get() = if (times.isEmpty()) null else times.lastKey()

    fun clear() {
        tracks.clear()
        times.clear()
        size = 0
        bytes = 0L
        sequence = 0L
    }

    fun add(packet: EncodedPacket) {
        tracks.getOrPut(packet.type, ::ArrayDeque).addLast(Entry(packet, sequence++))
        times[packet.time] = (times[packet.time] ?: 0) + 1
        size++
        bytes += packet.bytes.size
    }

    // Takes the earliest head packet across all tracks (ties by insertion order), unless it lies past the watermark.
    fun poll(watermark: Long): EncodedPacket? {
        // Only track heads compete, so each track must be added in time order; two heads at time
        // 40 with sequences 3 and 1 yield sequence 1.
        val next = tracks.values.mapNotNull(ArrayDeque<Entry>::firstOrNull)
            .minWithOrNull(compareBy<Entry> { it.packet.time }.thenBy { it.sequence })
            ?: return null
        val packet = next.packet
        // A packet timed exactly at the watermark is still released.
        if (packet.time > watermark) return null
        tracks.getValue(packet.type).removeFirst()
        val count = times.getValue(packet.time)
        if (count == 1) times.remove(packet.time) else times[packet.time] = count - 1
        size--
        bytes -= packet.bytes.size
        return packet
    }
}
