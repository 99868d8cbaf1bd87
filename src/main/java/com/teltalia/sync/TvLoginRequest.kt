/*
 * Bundles a parsed login link with its poll proof, code and deadline.
 */
package com.teltalia.sync

data class TvLoginRequest(
    val link: TvLoginLink,
    val pollProof: String,
    val code: String,
    val deadline: Long
)
