/*
 * An LRU cache of Media, bounded by an estimate of 2 MiB in string bytes.
 */
package com.teltalia.data

import android.util.LruCache
import com.teltalia.domain.Media

internal class DecodedMediaCache : LruCache<String, Media>(2 * 1024 * 1024) {
    /**
     * Two bytes per character plus 1 KiB of overhead per entry.
     */
    override fun sizeOf(key: String, value: Media): Int =
        2 * key.length + 2 * value.description.length + 1024
}
