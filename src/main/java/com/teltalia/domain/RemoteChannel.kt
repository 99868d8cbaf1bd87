/*
 * Pairs a media item with the number a remote uses to select it.
 */
package com.teltalia.domain

data class RemoteChannel(val number: Int, val media: Media)
