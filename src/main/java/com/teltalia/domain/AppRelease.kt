/*
 * Holds one release's version, byte size, SHA-256 checksum, filename and download URL.
 */
package com.teltalia.domain

data class AppRelease(
    val version: String,
    val size: Long,
    val sha256: String,
    val filename: String,
    val downloadUrl: String
)
