/*
 * Describes one channel: key, display name, optional number and aliases.
 */
package com.teltalia.domain

data class FrenchChannel(
    val key: String,
    val name: String,
    val number: Int?,
    val aliases: List<String>,
)
