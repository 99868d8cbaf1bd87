/*
 * Keys a suggestions request; its value equality decides whether a prefetch restarts.
 */
package com.teltalia.domain

data class RelatedContext(
    val mediaId: String,
    val profileId: String,
    val unlocked: Boolean,
    val hidden: Set<String>,
    val sourceIds: Set<String>,
)
