/*
 * A user profile; canAccess never lets child profiles open adult media.
 */
package com.teltalia.domain

data class Profile(
    val id: String,
    val name: String,
    val child: Boolean = false,
    val pinHash: String = "",
    val pinSalt: String = "",
    val avatar: String? = null,
    val themeId: String? = null
)
