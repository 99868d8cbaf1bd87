/*
 * Countdown view state whose defaults describe a hidden countdown with five seconds left.
 */
package com.teltalia.domain

data class CountdownSnapshot(
    val visible: Boolean = false,
    val progress: Float = 0f,
    val seconds: Int = 5,
    val launch: Boolean = false
)
