/*
 * Media items plus an EPG URL defaulting to empty and an HLS flag.
 */
package com.teltalia.domain

data class Playlist(val items: List<Media>, val epgUrl: String = "", val hls: Boolean = false)
