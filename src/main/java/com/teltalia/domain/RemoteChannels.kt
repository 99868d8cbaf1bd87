/*
 * Builds the numbered channel list for a remote and moves through a queue by an offset. entries
 * assigns numbers by queue position, or uses the FrenchChannels catalogue numbers for the built-in
 * French selection. step wraps around the queue in either direction.
 */
package com.teltalia.domain

object RemoteChannels {
    fun entries(queue: List<Media>, selection: String, currentId: String? = null): List<RemoteChannel> {
        if (selection != "builtin:french-channels") {
            return queue.mapIndexed { index, media -> RemoteChannel(index + 1, media) }
        }
        // Unnumbered catalogue entries get 101, 102 and so on, in catalogue order. Media that
        // match no channel, or have no number, are dropped.
        val fallbackForUnnumbered = FrenchChannels.catalogue
            .filter { it.number == null }
            .mapIndexed { index, channel -> channel.key to (101 + index) }
            .toMap()
        return queue.mapNotNull { media ->
            val channel = FrenchChannels.match(media) ?: return@mapNotNull null
            RemoteChannel(channel.number ?: fallbackForUnnumbered[channel.key] ?: return@mapNotNull null, media)
        }
            // Si plusieurs variantes partagent un numéro, on garde celle en cours
            // de lecture, sinon la première.
            .groupBy(RemoteChannel::number)
            .map { (_, candidates) ->
                candidates.firstOrNull { it.media.id == currentId } ?: candidates.first()
            }
            .sortedBy(RemoteChannel::number)
    }

    fun step(queue: List<Media>, currentId: String?, delta: Int): Media? {
        if (queue.isEmpty()) return null
        val current = queue.indexOfFirst { it.id == currentId }
        // An unknown current id jumps to the last item for a negative delta and to the first
        // otherwise, including a delta of 0.
        if (current < 0) return if (delta < 0) queue.last() else queue.first()
        // The double modulo keeps the index non-negative. With size 5, current 0 and delta -1,
        // ((-1 % 5) + 5) % 5 = 4, which is the last item.
        val next = ((current + delta) % queue.size + queue.size) % queue.size
        return queue[next]
    }
}
