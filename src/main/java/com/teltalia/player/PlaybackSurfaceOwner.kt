/*
 * Keeps one Player bound to at most one PlayerView. attach moves the player from the previous view
 * to the new one, and refresh rebinds the current view if it lost the player. release and clear
 * detach only the current view. The view is held weakly, so a view dropped elsewhere can be
 * garbage-collected.
 */
package com.teltalia.player

import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.lang.ref.WeakReference

class PlaybackSurfaceOwner(private val player: Player) {
    private var current = WeakReference<PlayerView?>(null)

    fun attach(view: PlayerView) {
        val previous = current.get()
        if (previous === view) return
        current = WeakReference(view)
        PlayerView.switchTargetView(player, previous, view)
    }

    fun refresh(view: PlayerView) {
        if (current.get() === view && view.player !== player) view.player = player
    }

    fun release(view: PlayerView) {
        if (current.get() === view) {
            view.player = null
            current.clear()
        }
    }

    fun clear() {
        current.get()?.let(::release)
    }
}
