/*
 * Immutable holder of an owner's email, access and refresh tokens, and expiry.
 */
package com.teltalia.sync

data class CloudSession(
    val ownerId: String,
    val email: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long
)
