package com.teltalia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

import com.teltalia.player.PlayerEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

@Composable
private fun SaveProgressEffect(engine: PlayerEngine, scope: CoroutineScope, vm: AppViewModel) {
    // onDispose cannot suspend, so runBlocking holds the thread until saveProgress returns.
    DisposableEffect(engine) {
        // Save the playback position once more when the player leaves composition.
        onDispose { runBlocking { saveProgress(engine, scope, vm) } }
    }
}
