/*
 * Carries an epoch value and a behindMs offset for a live seek.
 */
package com.teltalia.remote

data class LiveSeekCommand(val epoch: Long, val behindMs: Long)
