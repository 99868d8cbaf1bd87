package com.teltalia.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Detaches a [LifecycleEventObserver] from [owner]'s lifecycle again when the composition leaves. */
fun removeObserverOnDispose(owner: LifecycleOwner, observer: LifecycleEventObserver) = object : DisposableEffectResult {
    override fun dispose() {
        // Without removal the lifecycle would keep the observer, and whatever it captures, alive.
        owner.lifecycle.removeObserver(observer)
    }
}
